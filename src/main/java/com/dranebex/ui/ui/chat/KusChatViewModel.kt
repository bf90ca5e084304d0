/*
 * Drives a chat screen. It resolves the conversation from the id the screen was opened with, turns
 * the repository's raw message list into UI messages, and merges conversation flags, messages,
 * satisfaction and the agent typing indicator into one ChatUiData stream through the _chatUiData
 * mediator. Most other LiveData fields derive from the conversation or availability streams
 * through switchMap or map, so a new conversation value reloads messages and the typing indicator.
 * Every send action (send, retry, quick reply, deflection follow-up, MLL choice) goes through
 * postMessageWithAttachments, which either sends into the loaded conversation or creates a new
 * one, and keeps failed sends as local messages. Chat settings are loaded once in init and read
 * later by several mappers and by the typing logic, which treat them as absent until that
 * coroutine finishes.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMLLMessageTemplate
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageError
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.model.asChatAttachment
import com.dranebex.ui.model.asNetworkModel
import com.dranebex.ui.model.asUIModel
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.ui.chat.input.KusRequestPermission
import com.dranebex.ui.ui.chat.input.KusStartIntent

import java.util.Calendar
import java.util.Timer
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the chat screen's state. It is built with the id the screen was opened with, an optional
 * default greeting, and the provider and repositories it calls. defaultDispatcher runs the list
 * conversions off the main thread.
 */
internal class KusChatViewModel constructor(
    private val safeArgsConversationId: String,
    private val defaultMessage: String?,
    private val chatProvider: KusChatProvider,
    private val chatMessageRepository: KusUiChatMessageRepository,
    private val kbRepository: KusUiKbRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ViewModel() {

    /**
     * Assigned inside the init coroutine; readers that run before getChatSettings returns find
     * Loading, that is no settings.
     */
    private var chatSettings: KusResult<KusChatSetting> = KusResult.Loading

    /**
     * Time in ms of the last typing-started send. The value 0 means none yet, so the first
     * keystroke always sends. startTyping throttles against it and stopTyping resets it.
     */
    private var lastTypingStatusSentAt = 0L

    // An id that is blank, contains "new" or equals "-1" is a conversation that does not exist
    // yet (null).
    private var _conversationId = MutableLiveData(safeArgsConversationId.takeIf { it.isNotBlank() && !it.contains("new") && it != "-1" })
    /**
     * Re-emits whenever the id stream changes. An existing id loads that conversation, and null
     * asks the provider for a new one.
     */
    val conversation: LiveData<KusResult<KusConversation>> = _conversationId.switchMap {
        if (it != null) {
            chatProvider.getChatConversation(it)
        } else {
            chatProvider.newChatConversation()
        }
    }
    /**
     * Follows the conversation. A loaded one streams its messages from the repository, and an
     * error is passed on as an error of the message list so ErrorFetchingMessagesMapper sees it.
     * Loading maps to a LiveData that never emits, so nothing reaches the observers until the
     * conversation resolves.
     */
    private val chatMessagesResult =
        conversation.switchMap { result ->
            when (result) {
                is KusResult.Success -> {
                    chatMessageRepository.getChatMessages(result.data.id)
                }
                is KusResult.Error -> {
                    liveData { emit(KusResult.Error<List<Any>>(result.exception)) }
                }
                else -> liveData { }
            }
        }
    /**
     * A conversation merged into another (non-blank mergedTo) shows no typing indicator, so null
     * is emitted. Otherwise, including while loading or on error, the provider's "chat" indicator
     * is observed.
     */
    private val typingIndicator =
        conversation.switchMap { result ->
            if (result is KusResult.Success && !result.data.mergedTo.isNullOrBlank()) {
                liveData { emit(null) }
            } else {
                chatProvider.observeTypingIndicator("chat")
            }
        }

    /**
     * Combines conversation flags, messages, local messages, satisfaction, quick reply and typing
     * indicator. Every writer copies the current value so it changes only its own fields, or
     * builds a new ChatUiData when nothing was set yet.
     */
    private val _chatUiData = MediatorLiveData<ChatUiData>()
    val chatUiData: LiveData<ChatUiData> = _chatUiData

    private val _chatAvailability = MutableLiveData<KusChatAvailability?>()
    val chatAvailability: LiveData<KusChatAvailability?> = _chatAvailability
    /**
     * These mappers read chatSettings when availability changes. Init posts availability only
     * after assigning chatSettings, so the settings are already there unless loading them failed.
     */
    val offHoursImageUrl = Transformations.map(chatAvailability) { chatSettings.dataOrNull?.offHoursImageUrl }
    val waitingText = Transformations.map(chatAvailability) {
        val settings = chatSettings.dataOrNull

        // Any state but KUS_ONLINE shows the off-hours message, including a null availability and
        // the KUS_DISABLED that a failed check sets.
        if (it != KusChatAvailability.KUS_ONLINE) {
            settings?.offHoursMessage
        } else {
            settings?.waitMessage
        }
    }
    /**
     * Maps each message-list result through ErrorFetchingMessagesMapper into a one-shot event for
     * the screen.
     */
    val errorFetchingMessagesEvent: LiveData<KusEvent<KusUIChatMessageError?>> =
        Transformations.map(
            chatMessagesResult, ErrorFetchingMessagesMapper()
        )
    val chatEndedEvent = Transformations.map(conversation, ChatEndedEventFunction)

    private val _showSatisfactionFeedback = MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    val showSatisfactionFeedback: LiveData<KusEvent<KusUIChatSatisfaction>> =
        _showSatisfactionFeedback

    private val _showSatisfactionConfirmation = MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    val showSatisfactionConfirmation: LiveData<KusEvent<KusUIChatSatisfaction>> =
        _showSatisfactionConfirmation
    private val _showOfflineErrorToast = MutableLiveData<KusEvent<Int>>()
    val showOfflineErrorToast: LiveData<KusEvent<Int>> = _showOfflineErrorToast

    private val _swipeRefreshValue = MutableLiveData<Boolean>()

    val swipeRefreshValue: LiveData<Boolean> = _swipeRefreshValue

    private val _requestPermissionEvent = MutableLiveData<KusEvent<KusRequestPermission>>()
    val requestPermissionEvent: LiveData<KusEvent<KusRequestPermission>> = _requestPermissionEvent

    private val _startIntentEvent = MutableLiveData<KusEvent<KusStartIntent>>()
    val startIntentEvent: LiveData<KusEvent<KusStartIntent>> = _startIntentEvent

    /**
     * Current text of the input field, set by textChanged and read by sendButtonDisabled and
     * sendClicked.
     */
    private var inputText = MutableLiveData<String>()

    /**
     * One mutable list instance is kept and reassigned after each change, so observers are
     * notified.
     */
    private val _inputAttachments = MutableLiveData<MutableList<KusThumbnailFile>>()
    val inputAttachments: LiveData<MutableList<KusThumbnailFile>> = _inputAttachments

    /**
     * True means the send button is disabled. Its sources are added in init.
     */
    val sendButtonDisabled = MediatorLiveData<Boolean>()
    /**
     * Only a loaded, closed conversation disables adding attachments. While loading or after an
     * error it stays enabled.
     */
    val addAttachmentButtonEnabled = Transformations.map(conversation) { result ->
        when (result) {
            is KusResult.Success -> {
                !result.data.isConversationClosed()
            }
            else -> {
                true
            }
        }
    }
    /**
     * Enabled only for a loaded, open conversation whose settings allow closing the chat. Settings
     * are read when the conversation emits. If the conversation arrives before getChatSettings
     * returns, the result is false until the conversation emits again.
     */
    val endChatButtonEnabled = Transformations.map(conversation) { result ->
        when (result) {
            is KusResult.Success -> {
                if (result.data.isConversationClosed()) {
                    false
                } else {
                    val chatSettings = chatSettings.dataOrNull
                    chatSettings?.closableChat == true
                }
            }
            else -> {
                false
            }
        }
    }

    /**
     * The last conversation user. While loading or after an error it is the team identity from the
     * settings instead; see getUser.
     */
    val avatarUser: LiveData<KusUser?> = Transformations.map(conversation) { result ->
        when (result) {
            is KusResult.Success -> {
                getUser(result.data)
            }
            else -> {
                getUser(null)
            }
        }
    }

    val shouldHideWaitingLabel =
        Transformations.map(conversation, ShouldHideWaitingLabelMapper())

    /**
     * Counts down to a typing-ended send. It is replaced rather than reused after cancel, because
     * a cancelled java.util.Timer accepts no new tasks.
     */
    private var customerTypingIndicatorTimer = Timer()

    private val _satisfaction = MutableLiveData<KusUIChatSatisfaction?>()

    private val _dranebexBranding = MutableLiveData<Boolean>()
    val dranebexBranding: LiveData<Boolean> = _dranebexBranding

    init {
        // Settings first, then availability, in one coroutine, so the availability mappers can
        // rely on settings being assigned.
        viewModelScope.launch {
            chatSettings = chatProvider.getChatSettings()
            // Branding is shown unless the settings explicitly turn it off. A failed settings load
            // keeps it on.
            _dranebexBranding.postValue(
                chatSettings.dataOrNull?.showBrandingIdentifier ?: true
            )

            // Any availability result other than success, including an error, is treated as chat
            // being disabled.
            val availability = chatProvider.isChatAvailable()
            if (availability is KusResult.Success) {
                _chatAvailability.postValue(availability.data)
            } else {
                _chatAvailability.postValue(KusChatAvailability.KUS_DISABLED)
            }
        }
        // Uses the same existing-id test as _conversationId. An existing conversation fetches its
        // messages. A new one shows either a greeting or the assistant's initial messages.
        if (safeArgsConversationId.isNotBlank() && !safeArgsConversationId.contains("new") && safeArgsConversationId != "-1") {
            fetchChatMessages(safeArgsConversationId)
        } else {
            // The settings are fetched again here rather than read from the field, which the
            // coroutine above may not have assigned yet. The local chatSettings shadows the field.
            viewModelScope.launch {
                val chatSettings =
                    chatProvider.getChatSettings()
                // Without an assistant, only the optional default message is shown, as an
                // agent-side message with the fixed id "0". getUser(null) reads the field, so its
                // user is null if the settings are not assigned yet.
                if (chatSettings.dataOrNull?.assistantId() == null) {
                    if (!defaultMessage.isNullOrBlank()) {
                        val message = KusUIChatMessage.OtherChatMessage(
                            id = "0",
                            message = defaultMessage,
                            createdAt = Calendar.getInstance().timeInMillis,
                            user = getUser(null),
                            type = KusUiChatMessageType.TEXT
                        )
                        _chatUiData.postValue(
                            _chatUiData.value?.copy(messages = listOf(message)) ?: ChatUiData(
                                messages = listOf(message)
                            )
                        )
                    }
                    return@launch
                }

                // With an assistant, the repository's initial messages go through the same
                // conversion as fetched ones.
                val initialMessages = chatMessageRepository.getInitialMessages()
                convertToModel(initialMessages)
            }
        }

        // Only successful conversation results update the closed and merged flags. Loading and
        // errors leave the data as it is.
        _chatUiData.addSource(conversation) { result ->
            if (result is KusResult.Success) {
                _chatUiData.value = _chatUiData.value?.copy(
                    conversationClosed = result.data.isConversationClosed(),
                    mergedTo = result.data.mergedTo
                ) ?: ChatUiData(
                    conversationClosed = result.data.isConversationClosed(),
                    mergedTo = result.data.mergedTo
                )
            }
        }

        _chatUiData.addSource(chatMessagesResult, ChatMessagesObserver())
        _chatUiData.addSource(_satisfaction) {
            _chatUiData.value = _chatUiData.value?.copy(satisfaction = it) ?: ChatUiData(satisfaction = it)
        }

        _chatUiData.addSource(typingIndicator) {
            _chatUiData.value = _chatUiData.value?.copy(typingIndicator = it) ?: ChatUiData(
                typingIndicator = it
            )
        }

        // Starts disabled before any text or attachment exists. Each source recomputes with the
        // other's current value, and sending stays disabled only while the text is blank and there
        // are no attachments. For example, text of only spaces with one attachment enables
        // sending.
        sendButtonDisabled.value = true
        sendButtonDisabled.addSource(inputText) {
            sendButtonDisabled.value = if (it.trim().isBlank()) {
                inputAttachments.value.isNullOrEmpty()
            } else {
                false
            }
        }
        sendButtonDisabled.addSource(inputAttachments) {
            sendButtonDisabled.value =
                if (it.isNullOrEmpty()) {
                    inputText.value.isNullOrBlank()
                } else {
                    false
                }
        }
    }

    /**
     * Shows the refresh spinner for the whole fetch. A null or blank argument falls back to the
     * current conversation id. If that is null too, only the spinner is toggled.
     */
    fun fetchChatMessages(conversationId: String? = null) {
        _swipeRefreshValue.postValue(true)
        viewModelScope.launch {
            val id = if (conversationId.isNullOrBlank()) {
                _conversationId.value
            } else {
                conversationId
            }
            if (!id.isNullOrBlank()) {
                chatMessageRepository.fetchChatMessages(id)
            }
            _swipeRefreshValue.postValue(false)
        }
    }

    /**
     * Sends text plus attachments, optionally tied to a quick-reply action or KB deflection data.
     * Local copies are built up front in FAILED state and are shown only when the send fails, so
     * the user can retry them.
     */
    private fun postMessageWithAttachments(
        message: String?,
        attachments: List<KusChatAttachment>? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        messageAction: KusMessageAction? = null
    ) {
        viewModelScope.launch {
            val localMessages = convertToLocalMessages(message, attachments, KusUIChatMessageState.FAILED)
            // Read once at launch. A conversation still loading counts as not loaded and goes to
            // the creation branch.
            val conversationResult = conversation.value
            if (conversationResult is KusResult.Success) {
                // Attachments that asNetworkModel maps to null are left out of the request.
                val networkAttachments = attachments?.mapNotNull { attachment ->
                    asNetworkModel(attachment)
                }
                val convoId = conversationResult.data.id
                val result =
                    chatMessageRepository.sendMessageWithAttachment(
                        message,
                        messageAction,
                        networkAttachments,
                        convoId,
                        lastDeflectionData
                    )
                if (result is KusResult.Error) {
                    upsertLocalMessages(localMessages)
                }
            } else if (message != null) {
                // Without a loaded conversation, a non-null text creates one with that text as its
                // first message. The result goes to the callback registered in
                // Dranebex.openNewConversationMap under the id the screen was opened with. On
                // success that callback gets the first element of the data, and on failure it gets
                // the error.
                val result = chatMessageRepository.createConversation(arrayListOf(message), messageAction, lastDeflectionData)
                if (result is KusResult.Success) {
                    Dranebex.openNewConversationMap[safeArgsConversationId]?.invoke(KusResult.Success(result.data.first))
                } else if (result is KusResult.Error) {
                    upsertLocalMessages(localMessages)
                    // Send errors to client
                    Dranebex.openNewConversationMap[safeArgsConversationId]?.invoke(KusResult.Error(result.exception))
                }
            }
        }
    }

    /**
     * Sends typing-started at most once per 3000 ms, and only for a known conversation whose
     * settings enable typing indicators. For example, keystrokes at 10000, 12000 and 13500 ms send
     * only at 10000 and 13500, since 13500 − 10000 = 3500 > 3000. Each send also restarts the
     * 3-second stop countdown.
     */
    private fun startTyping() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (!conversationId.isNullOrBlank() && chatSettings.dataOrNull?.showTypingIndicatorWeb == true) {
            val nowMillis = Calendar.getInstance().timeInMillis
            val diff = nowMillis - lastTypingStatusSentAt
            if (diff > 3000) {
                lastTypingStatusSentAt = nowMillis

                stopTypingAfterDelay()
                viewModelScope.launch {
                    chatProvider.sendTypingStatus(
                        conversationId,
                        KusTypingStatus.CUST_TYPING_STARTED
                    )
                }
            }
        }
    }

    /**
     * Called when the input becomes blank. It cancels the pending countdown, resets the throttle
     * so the next keystroke sends typing-started at once, and sends typing-ended right away.
     */
    private fun stopTyping() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (!conversationId.isNullOrBlank() && chatSettings.dataOrNull?.showTypingIndicatorWeb == true) {
            customerTypingIndicatorTimer.cancel()

            lastTypingStatusSentAt = 0
            viewModelScope.launch {
                chatProvider.sendTypingStatus(
                    conversationId,
                    KusTypingStatus.CUST_TYPING_ENDED
                )
            }
        }
    }

    private fun stopTypingAfterDelay() {
        val conversationId = conversation.value?.dataOrNull?.id
        if (!conversationId.isNullOrBlank() && chatSettings.dataOrNull?.showTypingIndicatorWeb == true) {
            // Restart the countdown so the typing status ends 3 seconds after the latest call
            customerTypingIndicatorTimer.cancel()
            customerTypingIndicatorTimer = Timer()
            customerTypingIndicatorTimer.schedule(StopTypingTask(viewModelScope, chatProvider, conversationId), 3000)
        }
    }

    /**
     * Clears the pending attachments before posting, which also re-evaluates sendButtonDisabled. A
     * null text is sent as an empty string, which yields no local text message. The input text
     * itself is not cleared here.
     */
    fun sendClicked() {
        KusLog.kusLogDebug("Send Clicked")
        val attachments = _inputAttachments.value
        val chatAttachments = attachments?.map {
            it.asChatAttachment()
        }
        _inputAttachments.value = arrayListOf()
        val message = inputText.value ?: ""
        postMessageWithAttachments(
            message,
            chatAttachments
        )
    }

    /**
     * Also drives the outgoing typing status: blank text ends it, and anything else starts it or
     * keeps it going.
     */
    fun textChanged(text: String?) {
        inputText.value = text
        if (text.isNullOrBlank()) {
            stopTyping()
        } else {
            startTyping()
        }
    }

    /**
     * Does nothing unless the conversation is loaded.
     */
    fun markRead() {
        val result = conversation.value
        if (result is KusResult.Success) {
            viewModelScope.launch {
                chatProvider.markRead(result.data.id)
            }
        }
    }

    override fun onCleared() {
        // A pending typing-ended countdown goes with the screen.
        customerTypingIndicatorTimer.cancel()
    }

    /**
     * Clears the repository before marking the conversation read. markRead launches in
     * viewModelScope, so it runs only if the ViewModel has not been cleared yet.
     */
    fun onDestroy() {
        chatMessageRepository.clear()
        markRead()
    }

    /**
     * Removes the failed local copy first, then resends its text and single attachment as a new
     * send. The new local copies get fresh ids, and if this send fails too, they show as failed.
     */
    fun retryMessage(tempChatMessage: KusUIChatMessage.SelfChatMessage) {
        viewModelScope.launch {
            deleteLocalMessages(listOf(tempChatMessage))
            val attachments = tempChatMessage.attachment?.let {
                listOf(it)
            }
            val message = tempChatMessage.message ?: ""
            postMessageWithAttachments(
                message,
                attachments
            )
        }
    }

    fun requestPermission(permission: KusRequestPermission) {
        _requestPermissionEvent.value = KusEvent(permission)
    }

    fun startIntent(kusStartIntent: KusStartIntent) {
        _startIntentEvent.value = KusEvent(kusStartIntent)
    }

    /**
     * Adds to the existing list instance and reassigns it, so LiveData notifies observers and
     * sendButtonDisabled recomputes.
     */
    fun attachDocument(thumbnailAttachment: KusThumbnailFile) {
        val attachments = _inputAttachments.value ?: arrayListOf()
        attachments.add(thumbnailAttachment)
        _inputAttachments.value = attachments
    }

    /**
     * Removes by equality. A file not in the list leaves it unchanged, but observers are still
     * notified.
     */
    fun removeAttachment(thumbnailFile: KusThumbnailFile) {
        val attachments = _inputAttachments.value ?: arrayListOf()
        attachments.remove(thumbnailFile)
        _inputAttachments.value = attachments
    }

    /**
     * @return The last user in the conversation if it exists, otherwise a user built from the
     *         team name and icon of the chat settings.
     */
    private fun getUser(conversation: KusConversation?): KusUser? {
        // Reads the chatSettings field, so with no users and no loaded settings the result is
        // null.
        val users = conversation?.users
        return if (!users.isNullOrEmpty()) {
            users.last()
        } else {
            val chatSettings = chatSettings.dataOrNull
            if (chatSettings != null) {
                KusUser(displayName = chatSettings.teamName, avatarUrl = chatSettings.teamIconUrl)
            } else {
                null
            }
        }
    }

    /**
     * Runs on defaultDispatcher. Each KusSplitChatMessage becomes a UI message, and the element
     * right after it decides its timestamp and avatar. A KusSatisfaction becomes the satisfaction
     * model, with the last one winning if there are several. Other elements are skipped.
     */
    private suspend fun convertToModel(chatResponse: List<Any>) = withContext(defaultDispatcher) {
        val size = chatResponse.size
        var satisfactionUiModel: KusUIChatSatisfaction? = null
        val messages = ArrayList<KusUIChatMessage>()

        chatResponse.forEachIndexed { index, model ->
            if (model is KusSplitChatMessage) {
                val nextMessage = if (index + 1 < size) chatResponse[index + 1] else null
                messages.add(convertToChatMessage(index, model, nextMessage, size))
            } else if (model is KusSatisfaction) {
                satisfactionUiModel = asUIModel(model, getUser(null))
            }
        }
        // The quick reply is taken from the raw list, so it reflects the list's final element.
        val quickReply = extractQuickReply(chatResponse)
        // Copied on the main thread, so an update the other sources made meanwhile (e.g. typing
        // ended with the agent's message) is kept.
        withContext(Dispatchers.Main) {
            _chatUiData.value = _chatUiData.value?.copy(
                messages = messages, satisfaction = satisfactionUiModel, quickReply = quickReply
            ) ?: ChatUiData(messages, satisfaction = satisfactionUiModel, quickReply = quickReply)
        }
    }

    /**
     * Only the final element of the list can offer a quick reply, and only while the conversation
     * is neither closed nor has a non-null mergedTo. A deflection template as the last message
     * yields a DEFLECTION reply with its actions and articles. An MLL template yields the children
     * of its action tree's root, with no actions or articles. Any other last element yields null.
     */
    private fun extractQuickReply(chatResponse: List<Any>): KusQuickReply? {
        val conversation = conversation.value?.dataOrNull
        if (chatResponse.isEmpty() || conversation?.isConversationClosed() == true || conversation?.mergedTo != null) {
            return null
        }
        return when (val lastMessage = chatResponse.last()) {
            is KusSplitChatMessage -> {
                when (val template = lastMessage.template) {
                    is KusQuickReplyMessageTemplate -> {
                        KusQuickReply(
                            KusMessageTemplateType.QUICK_REPLY,
                            template.actions
                        )
                    }
                    is KusKbDeflectMessageTemplate -> {
                        KusQuickReply(
                            KusMessageTemplateType.DEFLECTION,
                            template.actions,
                            template.articles
                        )
                    }
                    is KusMLLMessageTemplate -> {
                        KusQuickReply(
                            KusMessageTemplateType.MLL,
                            null,
                            null,
                            template.actions.tree.children
                        )
                    }
                    else -> {
                        null
                    }
                }
            }
            else -> {
                null
            }
        }
    }

    /**
     * Decides what is shown after a message. A timestamp follows when the next split message is at
     * least 5 minutes (300000 ms) later, or when this message is an attachment. For example,
     * 10:00:00 then 10:04:59 gives 299000 ms and no timestamp. When the next element is not a
     * split message, the timestamp stays on. An avatar follows an agent message that ends the list
     * or comes before a change of direction.
     */
    private fun convertToChatMessage(
        index: Int,
        currentMessage: KusSplitChatMessage,
        nextMessage: Any?,
        size: Int
    ): KusUIChatMessage {
        var shouldTimestampAfter = true
        var showAvatarAfter = nextMessage == null && currentMessage.direction == KusChatMessageDirection.AGENT
        if (nextMessage != null && nextMessage is KusSplitChatMessage) {
                shouldTimestampAfter =
                    (nextMessage.createdAt - currentMessage.createdAt) >= 5 * 60 * 1000 || currentMessage.type == KusUiChatMessageType.ATTACHMENT
                // Show the avatar after the last agent message before the direction changes
                if (nextMessage.direction != currentMessage.direction && currentMessage.direction == KusChatMessageDirection.AGENT) {
                    showAvatarAfter = true
                }
        }

        return asUIModel(
            currentMessage, shouldTimestampAfter, showAvatarAfter
        )
    }

    /**
     * Replaces any local message with the same id and appends the given ones, so each message
     * occurs once and moves to the end. postValue is used because this runs off the main thread.
     */
    private suspend fun upsertLocalMessages(messages: MutableList<KusUIChatMessage.SelfChatMessage>) =
        withContext(defaultDispatcher) {
            val newMessageList = filterLocalMessages(messages)
            newMessageList.addAll(messages)
            _chatUiData.postValue(
                _chatUiData.value?.copy(
                    localMessages = newMessageList
                ) ?: ChatUiData(localMessages = newMessageList)
            )
        }

    /**
     * Drops the given messages from the local list by id and publishes the rest.
     */
    private suspend fun deleteLocalMessages(tempMessages: List<KusUIChatMessage.SelfChatMessage>) =
        withContext(defaultDispatcher) {
            val newMessageList = filterLocalMessages(tempMessages)
            _chatUiData.postValue(
                _chatUiData.value?.copy(
                    localMessages = newMessageList
                ) ?: ChatUiData(localMessages = newMessageList)
            )
        }

    /**
     * Returns a copy of the current local messages without those whose id matches any given
     * message. An empty or unset current list gives an empty result.
     */
    private suspend fun filterLocalMessages(tempMessages: List<KusUIChatMessage.SelfChatMessage>): MutableList<KusUIChatMessage.SelfChatMessage> {
        return withContext(defaultDispatcher) {
            val previousMessages = _chatUiData.value?.localMessages?.toMutableList() ?: arrayListOf()
            previousMessages.filter { prevMessage ->
                tempMessages.none { newMessage ->
                    newMessage.id == prevMessage.id
                }
            }.toMutableList()
        }
    }

    /**
     * Map pre-existing information to create the locally stored equivalents.
     */
    private suspend fun convertToLocalMessages(
        message: String?,
        attachments: List<KusChatAttachment>?,
        state: KusUIChatMessageState
    ): MutableList<KusUIChatMessage.SelfChatMessage> {
        return withContext(defaultDispatcher) {
            val localMessages = arrayListOf<KusUIChatMessage.SelfChatMessage>()

            // Text is trimmed, and blank text gets no local message. For example, " hi " with two
            // attachments gives three messages: "hi", then one per attachment.
            val trimmedMessage = message?.trim()
            if (!trimmedMessage.isNullOrBlank()) {
                localMessages.add(createSelfChatMessage(state, trimmedMessage, null))
            }
            // One local message per attachment
            attachments?.forEach { attachment ->
                localMessages.add(createSelfChatMessage(state, null, attachment))
            }

            localMessages
        }
    }

    /**
     * Each local message gets a random UUID, which is how upsert, delete and retry find it. Its
     * type is TEXT when text is given and ATTACHMENT otherwise.
     */
    private fun createSelfChatMessage(
        state: KusUIChatMessageState,
        message: String?,
        attachment: KusChatAttachment?
    ): KusUIChatMessage.SelfChatMessage {
        return KusUIChatMessage.SelfChatMessage(
            id = UUID.randomUUID().toString(),
            message = message,
            type = if (message != null) KusUiChatMessageType.TEXT else KusUiChatMessageType.ATTACHMENT,
            attachment = attachment,
            messageState = state
        )
    }

    /**
     * Submits the rating against the current conversation id, or an empty id while none is loaded.
     * On success, a satisfaction with a follow-up question (non-empty ids and prompt) opens the
     * feedback step, and any other shows the confirmation. A failure shows the offline toast.
     */
    fun submitSatisfactionRating(rating: Int, satisfaction: KusUIChatSatisfaction) {
        viewModelScope.launch {
            val result =
                chatMessageRepository.submitSatisfactionRating(satisfaction.id, rating, conversation.value?.dataOrNull?.id ?: "")
            if (result is KusResult.Success) {
                val question = satisfaction.question
                if (conversation.value != null && satisfaction.id.isNotEmpty() && question != null && question.id.isNotEmpty() && question.prompt.isNotEmpty()) {
                    _showSatisfactionFeedback.postValue(KusEvent(satisfaction))
                } else {
                    _showSatisfactionConfirmation.postValue(
                        KusEvent(satisfaction)
                    )
                }
            } else {
                _showOfflineErrorToast.postValue(KusEvent(R.string.kus_offline_try_again))
            }
        }
    }

    /**
     * The action's display text is sent as the message, with the action attached.
     */
    fun sendQuickReply(action: KusMessageAction) {
        postMessageWithAttachments(action.displayText, messageAction = action)
    }

    /**
     * Records the visited article with the KB repository, which kbDeflectFollowupClicked later
     * asks for the last deflection data.
     */
    fun visitKbArticle(data: KusKbArticle) {
        kbRepository.addKbDeflectArticle(data)
    }

    /**
     * Looks up deflection data for the shown articles before sending the follow-up action's text
     * along with it.
     */
    fun kbDeflectFollowupClicked(action: KusMessageAction, articles: List<KusKbArticle>?) {
        viewModelScope.launch {
            val lastDeflectionData = kbRepository.getKbLastDeflectionData(articles)
            postMessageWithAttachments(
                action.displayText,
                lastDeflectionData = lastDeflectionData,
                messageAction = action
            )
        }
    }

    /**
     * The chosen child is sent as its display name, with a message action built from that name and
     * the child's id.
     */
    fun mllOptionSelected(child: KusMLLChild) {
        postMessageWithAttachments(child.displayName, messageAction = KusMessageAction(child.displayName, child.id))
    }

    /**
     * Converts the fetched messages of the conversation for the list; loading and failures are
     * left to the other observers.
     */
    private inner class ChatMessagesObserver : Observer<KusResult<List<Any>>> {
        override fun onChanged(result: KusResult<List<Any>>?) {
            // The repository changes the list under its lock, so it is copied under that lock.
            if (result is KusResult.Success) viewModelScope.launch { convertToModel(synchronized(result.data) { result.data.toList() }) }
        }
    }
}
