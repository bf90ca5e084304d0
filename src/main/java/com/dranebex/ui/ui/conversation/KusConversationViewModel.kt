/*
 * Backs a conversation list screen: the repository's observed conversation result feeds a mediator
 * list and several derived flags (refreshing, network error, empty history, button visibility),
 * while chat settings and availability come from the chat provider. The settings live in one
 * mutable field that the first init block, fetchConversations and the availability builder each
 * reload, and the mapped values and the conversion read it whenever they run. Initializers and
 * init blocks run in declaration order, so the second init block adds the list source only after
 * every property above it exists.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.Dranebex
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.model.toUIConversation
import com.dranebex.ui.repository.KusUiConversationRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * safeArgsConversationId is read only by openConversationWithId, and defaultDispatcher is where
 * convertToModel does its mapping.
 */
internal class KusConversationViewModel(
        safeArgsConversationId: String,
        private val chatProvider: KusChatProvider,
        private val conversationRepository: KusUiConversationRepository,
        private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ViewModel() {

    /**
     * Emits one event with the id only when the id is non-empty; for an empty id this LiveData
     * never emits, so observers receive nothing.
     */
    val openConversationWithId: LiveData<KusEvent<String>> = liveData {
        if (!safeArgsConversationId.isNullOrEmpty()) {
            emit(KusEvent(safeArgsConversationId))
        }
    }

    private val conversationResult: LiveData<KusResult<List<KusConversation>>> = conversationRepository.observeConversations()

    /**
     * True only while the repository reports Loading; both Success and Error end the refresh.
     */
    private val _swipeRefreshValue: LiveData<Boolean> = Transformations.map(conversationResult) {
        it is KusResult.Loading
    }
    val swipeRefreshValue: LiveData<Boolean> = _swipeRefreshValue

    val conversationList = MediatorLiveData<List<KusUIConversation>>()

    /** Loading until the settings arrive, so rules that run earlier read no settings. */
    var chatSettings: KusResult<KusChatSetting> = KusResult.Loading

    /**
     * Runs when first observed: it stores the settings result, then emits the provider's
     * availability, or KUS_DISABLED when the check is not a Success.
     */
    val chatAvailability: LiveData<KusChatAvailability> = liveData {
        chatSettings = chatProvider.getChatSettings()
        val chatAvailability = chatProvider.isChatAvailable()
        if (chatAvailability is KusResult.Success) {
            emit(chatAvailability.data)
        } else {
            emit(KusChatAvailability.KUS_DISABLED)
        }
    }

    /**
     * Reads chatSettings, which the availability check loads before it emits.
     */
    val chatSettingLiveData: LiveData<KusChatSetting> = Transformations.map(chatAvailability) {
        chatSettings.dataOrNull
    }

    /**
     * Online shows the greeting and any other availability shows the off-hours message; either is
     * null when the settings are not a Success.
     */
    val greetingText: LiveData<String> = Transformations.map(chatAvailability) { availability ->
        if (availability == KusChatAvailability.KUS_ONLINE) {
            chatSettings.dataOrNull?.greeting
        } else {
            chatSettings.dataOrNull?.offHoursMessage
        }
    }

    val waitingText: LiveData<String> = Transformations.map(chatAvailability) { availability ->
        if (availability == KusChatAvailability.KUS_ONLINE) {
            chatSettings.dataOrNull?.waitMessage
        } else {
            ""
        }
    }

    /**
     * Reports an error only when no list is shown yet: after a Success fills conversationList, a
     * later Error maps to false so the old list stays visible.
     */
    val networkError: LiveData<Boolean> = Transformations.map(conversationResult) {
        return@map it is KusResult.Error && conversationList.value.isNullOrEmpty()
    }

    val emptyChatHistory: LiveData<Boolean> = Transformations.map(conversationResult) {
        it is KusResult.Success && it.data.isEmpty()
    }

    val hideNewConversationButton: LiveData<Boolean> = Transformations.map(conversationResult) {
        shouldHideNewConversationButton(it)
    }

    /**
     * Reads the global options once, when first observed; with no options set it emits false.
     */
    val hideNewConversationButtonInEmptyView: LiveData<Boolean> = liveData {
        emit(Dranebex.dranebexOptions?.shouldHideNewConversationButton ?: false)
    }

    private val _dranebexBranding = MutableLiveData<Boolean>()
    val dranebexBranding: LiveData<Boolean> = _dranebexBranding

    init {
        // Load the chat settings, then publish whether the branding is shown.
        viewModelScope.launch {
            chatSettings = chatProvider.getChatSettings()
            // Branding stays shown when the settings failed or are still loading, since dataOrNull
            // then gives null.
            val showBranding = chatSettings.dataOrNull?.showBrandingIdentifier ?: true
            _dranebexBranding.postValue(showBranding)
        }
    }

    fun fetchConversations() {
        viewModelScope.launch {
            // The list's rules read the settings, so they are loaded before the list.
            chatSettings = chatProvider.getChatSettings()
            conversationRepository.fetchConversations()
        }
    }

    /**
     * Keeps input order. A conversation with null or no users gets a team user built from teamName
     * and teamIconUrl, or null if the settings are not loaded; otherwise the last user is used, so
     * users [a, b] gives b.
     */
    suspend fun convertToModel(conversations: List<KusConversation>): List<KusUIConversation> = withContext(defaultDispatcher) {
        val viewItems = ArrayList<KusUIConversation>()
        conversations.forEach { conversationModel ->
            if (conversationModel.users.isNullOrEmpty()) {
                val team = chatSettings.dataOrNull?.let { chatSettings ->
                    KusUser(
                            displayName = chatSettings.teamName,
                            avatarUrl = chatSettings.teamIconUrl
                    )
                }
                viewItems.add(conversationModel.toUIConversation(team))
            } else {
                viewItems.add(conversationModel.toUIConversation(conversationModel.users?.last()))
            }
        }
        return@withContext viewItems
    }

    /**
     * Checked in order: the options flag hides the button whatever the result; Loading and Error
     * hide it; an empty Success hides it; with single-session chat it hides while any conversation
     * is open. Example: three conversations, one open, single-session on gives true; all three
     * closed gives false; single-session off gives false.
     */
    private fun shouldHideNewConversationButton(result: KusResult<List<KusConversation>>): Boolean {
        return when {
            Dranebex.dranebexOptions?.shouldHideNewConversationButton == true -> {
                true
            }
            result is KusResult.Success -> {
                when {
                    result.data.isEmpty() -> {
                        true
                    }
                    chatSettings.dataOrNull?.singleSessionChat == true -> {
                        (result.data.filter { conversation ->
                            !conversation.isConversationClosed()
                        }.count() > 0)
                    }
                    else -> false
                }
            }
            else -> {
                true
            }
        }
    }

    init {
        fetchConversations()

        // The observer receives every repository result while the mediator is active and turns
        // each Success into the UI list.
        conversationList.addSource(conversationResult, ConversationListObserver(this))
    }

    private class ConversationListObserver(private val viewModel: KusConversationViewModel) : Observer<KusResult<List<KusConversation>>> {
        private var conversion: Job? = null

        /**
         * Only Success starts a conversion; Loading and Error leave the current list as it is.
         */
        override fun onChanged(conversationResult: KusResult<List<KusConversation>>?) {
            when (conversationResult) {
                is KusResult.Success -> {
                    conversion?.cancel()
                    conversion = viewModel.viewModelScope.launch {
                        val result = conversationResult.data
                        // The value is set from a coroutine on the main dispatcher. A newer result
                        // cancels the conversion of an older one, so the older never overwrites it.
                        viewModel.conversationList.value = viewModel.convertToModel(result)
                    }
                }
            }
        }
    }
}
