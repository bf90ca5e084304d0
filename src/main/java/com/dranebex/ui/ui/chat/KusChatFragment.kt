/*
 * Shows one chat conversation and turns view-model state into a scrolling message list, app-bar
 * state and input-field state. onCreateView builds the view model from the navigation arguments
 * and the service locator and inflates the binding. onViewCreated then sets up the app bar, input
 * view, adapter and observers in that order, because the observers submit to the adapter. Clicks
 * on list items are routed either to view-model calls or to navigation directions. Results coming
 * back from the multi-level bottom sheet arrive through the saved-state handle of this
 * destination's back-stack entry.
 */
package com.dranebex.ui.ui.chat

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.bumptech.glide.Glide
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.Dranebex
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentChatBinding
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatEndedEvent
import com.dranebex.ui.model.KusUIChatMergedEvent
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageError
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.model.SatisfactionRatingItemListener
import com.dranebex.ui.ui.chat.itemview.KbDeflectClickListener
import com.dranebex.ui.ui.chat.itemview.KusChatEndedItemView
import com.dranebex.ui.ui.chat.itemview.KusChatMergedItemView
import com.dranebex.ui.ui.chat.itemview.KusChatSatisfactionItemView
import com.dranebex.ui.ui.chat.itemview.KusKbDeflectItemView
import com.dranebex.ui.ui.chat.itemview.KusOpenMergedConversationClickListener
import com.dranebex.ui.ui.chat.itemview.KusOtherChatMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusQuickReplyItemView
import com.dranebex.ui.ui.chat.itemview.KusSelfChatMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusTypingIndicatorItemView
import com.dranebex.ui.ui.customviews.KusBlankItem
import com.dranebex.ui.ui.customviews.KusBlankItemView
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.extensions.showSnackbar
import com.dranebex.ui.utils.extensions.showToast

internal class KusChatFragment : Fragment() {
    /**
     * Assigned in onCreateView. Observers, listeners and the lifecycle callbacks below all read
     * it, so none of them may run before the view exists.
     */
    private lateinit var binding: KusFragmentChatBinding
    private lateinit var viewModelFactory: KusChatViewModelFactory

    /**
     * Obtained through ViewModelProvider in onCreateView. The listener objects below dereference
     * it lazily, which works because items only exist after the view is created.
     */
    private lateinit var viewModel: KusChatViewModel
    private lateinit var adapter: KusAdapter

    /**
     * Supplies conversationId and defaultMessage, which are read once when the factory is built.
     */
    private val safeArgs: KusChatFragmentArgs by navArgs()

    /**
     * Shared by both the self and other message item views, so image, attachment and retry clicks
     * behave the same for both senders.
     */
    private val chatMessageItemClickListener =
        object : ChatMessageItemListener {
            override fun onImageClicked(imageUrl: String?) {
                // Navigates only once the conversation has loaded data, and a null imageUrl is
                // passed on as an empty string.
                viewModel.conversation.value?.dataOrNull?.let {
                    try {
                        val directions =
                            KusChatFragmentDirections.actionShowLargeImageviewer(
                                it.id,
                                imageUrl ?: ""
                            )
                        findNavController().navigate(directions)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        KusLog.kusLogError("Error while navigating to large image viewer")
                    }
                }
            }

            override fun onAttachmentClicked(chatMessage: KusUIChatMessage) {
                // Does nothing when the message has no attachment or the attachment has no link.
                chatMessage.attachment?.let { attachment ->
                    attachment.link?.let { url ->
                        val intent =
                            Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(Uri.parse(url), attachment.contentType)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                        // The chooser wraps the typed view intent and is started only when the
                        // branch below does not fall back to the browser.
                        val chooserIntent =
                            Intent.createChooser(intent, getString(R.string.kus_open_with))
                        chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        val pm = requireContext().packageManager
                        // MATCH_DEFAULT_ONLY restricts the query to activities that accept the
                        // typed ACTION_VIEW intent as a default handler.
                        val activities: List<ResolveInfo> =
                            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        val isIntentSafe = activities.isNotEmpty()

                        // When no activity handles the URL with its content type and the URL
                        // starts with "https", an untyped view intent is sent instead so any
                        // handler of the plain link can open it. In every other case, including a
                        // non-https URL with no handler, the chooser is started.
                        if (!isIntentSafe && url.startsWith("https")) {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivity(browserIntent)
                        } else {
                            startActivity(chooserIntent)
                        }
                    }
                }
            }

            // The temporary message is handed back unchanged, and the view model decides how to
            // resend it.
            override fun onRetryClicked(tempChatMessage: KusUIChatMessage.SelfChatMessage) {
                viewModel.retryMessage(tempChatMessage)
            }
        }

    private val satisfactionRatingItemListener =
        object : SatisfactionRatingItemListener {
            override fun onRatingClicked(
                rating: Int,
                satisfaction: KusUIChatSatisfaction
            ) {
                viewModel.submitSatisfactionRating(rating, satisfaction)
            }

            // Reopens the same feedback sheet used when the view model emits
            // showSatisfactionFeedback.
            override fun changeFeedbackClicked(satisfaction: KusUIChatSatisfaction) {
                openSatisfactionFeedback(satisfaction)
            }
        }

    private val quickReplyClickListener =
        object : QuickReplyClickListener {
            override fun chipSelected(action: KusMessageAction) {
                viewModel.sendQuickReply(action)
            }

            override fun kbChipSelected(
                action: KusMessageAction,
                data: KusQuickReply
            ) {
                viewModel.kbDeflectFollowupClicked(action, data.articles)
            }

            // Chips for multi-level lists act on the tree shape of the selected child.
            override fun mllChipSelected(
                child: KusMLLChild,
                data: KusQuickReply
            ) {
                // A child with null or empty children is a leaf and is submitted at once.
                // Otherwise the bottom sheet lets the user go deeper, and its choice returns
                // through setupMllObserver.
                if (child.children.isNullOrEmpty()) {
                    viewModel.mllOptionSelected(child)
                } else {
                    findNavController().navigate(
                        KusChatFragmentDirections.showMLLBottomSheet(child)
                    )
                }
            }
        }

    private val kbDeflectClickListener =
        object : KbDeflectClickListener {
            // The visit is recorded first, so it is reported even when articleId is null and no
            // navigation follows.
            override fun kbDeflectArticleClicked(data: KusKbArticle) {
                viewModel.visitKbArticle(data)
                data.articleId?.let { articleId ->
                    findNavController().navigate(
                        KusChatFragmentDirections.showKbDeflectArticle(
                            articleId,
                            data.knowledgeBaseId
                        )
                    )
                }
            }
        }

    private val openMergedConversationClickListener =
        object : KusOpenMergedConversationClickListener {
            override fun openMergedConversation(conversationId: String) {
                openConversation(conversationId)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new factory is built on every view creation, but ViewModelProvider returns the
        // instance already scoped to this fragment if one exists, so the factory's arguments
        // matter only the first time.
        viewModelFactory =
            KusChatViewModelFactory(
                safeArgs.conversationId,
                defaultMessage = safeArgs.defaultMessage,
                chatProvider = KusUiServiceLocator.chatProvider(),
                chatMessageRepository = KusUiServiceLocator.provideChatMessageRepository(),
                kbRepository = KusUiServiceLocator.provideKbRepository()
            )
        viewModel =
            ViewModelProvider(this, viewModelFactory)[KusChatViewModel::class.java]
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = KusFragmentChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // setupRecyclerView runs before setupObservers so that adapter is assigned before the
        // chatUiData observer can call submitList.
        setupAppbar()
        binding.inputView.initView(viewModel, viewLifecycleOwner)
        setupRecyclerView()
        setupObservers()

        // The refresh only triggers a fetch. The spinner is stopped by the swipeRefreshValue
        // observer, not here.
        binding.chatSwiperefresh.setOnRefreshListener {
            viewModel.fetchChatMessages()
        }

        // A null conversation id asks the navigation target to start a new conversation.
        binding.btnNewConversation.setOnClickListener { openConversation(null) }

        setupMllObserver()
    }

    private fun setupObservers() {
        viewModel.chatUiData.observe(
            viewLifecycleOwner,

            {
                // Item order is a leading blank, server messages, local messages, the ended marker
                // plus satisfaction, typing, quick reply, the merged marker and a trailing blank.
                // For example, messages [a, b] with the conversation closed and satisfaction s
                // gives [blank, a, b, ended, s, blank]. With no messages and nothing else the list
                // stays empty and gets no blanks.
                val adapterList =
                    mutableListOf<Any>().apply {
                        // The leading blank depends only on server messages, so local messages
                        // alone get no leading blank.
                        if (!it.messages.isNullOrEmpty()) {
                            add(KusBlankItem())
                        }
                        it.messages?.let { messages -> addAll(messages) }
                        it.localMessages?.let { localMessages -> addAll(localMessages) }

                        if (it.conversationClosed == true) {
                            add(KusUIChatEndedEvent())
                            // Satisfaction is listed only for closed conversations, even if
                            // present while open.
                            if (it.satisfaction != null) {
                                add(it.satisfaction)
                            }
                        }

                        // A typing indicator in any status other than USER_TYPING_STARTED is left
                        // out of the list.
                        if (it.typingIndicator != null && it.typingIndicator.status == KusTypingStatus.USER_TYPING_STARTED) {
                            add(it.typingIndicator)
                        }

                        // Input is re-enabled whenever there is no quick reply. The merge check
                        // below therefore has to come after this branch, so that a merged chat
                        // still ends up disabled.
                        if (it.quickReply != null) {
                            add(it.quickReply)
                            binding.inputView.disableInputView() // chat input should be disabled when quickreply message is present
                        } else {
                            binding.inputView.enableInputView()
                        }

                        if (it.mergedTo != null) {
                            add(KusUIChatMergedEvent(it.mergedTo))
                            binding.inputView.disableInputView() // chat input disabled for chat merge message
                        }

                        // Checked last so that the trailing blank counts every item added above.
                        if (this.isNotEmpty()) {
                            add(KusBlankItem())
                        }
                    }
                // Every emission replaces the whole list, then the list scrolls toward its end so
                // the newest item is visible.
                adapter.submitList(adapterList)
                binding.rvChat.smoothScrollToPosition(
                    adapterList.size
                )
            }
        )
        viewModel.swipeRefreshValue.observe(viewLifecycleOwner) {
            binding.chatSwiperefresh.isRefreshing = it
        }

        viewModel.chatEndedEvent.observe(
            viewLifecycleOwner,
            KusEventObserver {
                // true means the chat has ended: the input is removed and the new-conversation
                // button is shown unless the options hide it. false restores the input and removes
                // the button.
                if (it) {
                    // When dranebexOptions is null, the button keeps whatever visibility it
                    // already had.
                    Dranebex.dranebexOptions?.let { options ->
                        if (!options.shouldHideNewConversationButton) {
                            binding.newConversationBtnLayout.show()
                        }
                    }
                    binding.inputView.remove()
                } else {
                    binding.newConversationBtnLayout.remove()
                    binding.inputView.show()
                }
            }
        )
        // The permission result comes back through onRequestPermissionsResult, which forwards it
        // to the input view.
        viewModel.requestPermissionEvent.observe(
            viewLifecycleOwner,
            KusEventObserver {
                requestPermissions(
                    arrayOf(it.manifestString),
                    it.requestCode
                )
            }
        )

        // Results come back through onActivityResult and are forwarded to the input view along
        // with the same request code.
        viewModel.startIntentEvent.observe(
            viewLifecycleOwner,
            KusEventObserver {
                startActivityForResult(it.intent, it.requestCode)
            }
        )

        viewModel.dranebexBranding.observe(viewLifecycleOwner) { showBranding ->
            if (showBranding) {
                binding.dranebexWatermark.show()
            } else {
                binding.dranebexWatermark.remove()
            }
        }

        viewModel.showSatisfactionFeedback.observe(
            viewLifecycleOwner,
            KusEventObserver { satisfactionData ->
                openSatisfactionFeedback(satisfactionData)
            }
        )

        viewModel.showSatisfactionConfirmation.observe(
            viewLifecycleOwner,
            KusEventObserver {
                showSatisfactionSubmittedConfirmation()
            }
        )
        // The toast is skipped when the fragment is no longer attached to a context.
        viewModel.showOfflineErrorToast.observe(
            viewLifecycleOwner,
            KusEventObserver { stringRes ->
                context?.let {
                    it.showToast(resources.getString(stringRes))
                }
            }
        )

        // A null or blank URL skips loading, so any image already in offlineImage stays. Its
        // visibility is driven separately by chatAvailability.
        viewModel.offHoursImageUrl.observe(viewLifecycleOwner) {
            if (!it.isNullOrBlank()) {
                Glide.with(binding.root).load(it).into(binding.offlineImage)
            }
        }

        // AUTH_ERROR shows the loading-error text followed by "(403)", and OTHER_ERROR shows the
        // text alone. Any other value shows no snackbar.
        viewModel.errorFetchingMessagesEvent.observe(
            viewLifecycleOwner,

            KusEventObserver { error ->
                val errorText =
                    when (error) {
                        KusUIChatMessageError.AUTH_ERROR ->
                            "${resources.getString(R.string.kus_error_loading_chat_messages)} (403)"
                        KusUIChatMessageError.OTHER_ERROR ->
                            resources.getString(R.string.kus_error_loading_chat_messages)
                        else -> null
                    }
                if (errorText != null) {
                    binding.root.showSnackbar(errorText)
                }
            }
        )
    }

    private fun setupAppbar() {
        val appbar = binding.chatAppBar
        val navController = findNavController()
        // Building from the graph makes its start destination the top-level one. The fallback
        // listener returns false, so a failed navigate-up is reported as unhandled rather than
        // closing anything.
        val appBarConfiguration =
            AppBarConfiguration
                .Builder(navController.graph)
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener {
                    false
                }.build()
        appbar.chatToolbar.setupWithNavController(navController, appBarConfiguration)
        viewModel.endChatButtonEnabled.observe(
            viewLifecycleOwner,
            { enabled ->
                appbar.endChat.isEnabled = enabled
            }
        )

        viewModel.avatarUser.observe(
            viewLifecycleOwner,
            { avatar ->
                appbar.chatAvatar.setData(avatar)
            }
        )

        // The offline image is shown for every availability except KUS_ONLINE.
        viewModel.chatAvailability.observe(
            viewLifecycleOwner,
            { chatAvailability ->
                if (chatAvailability != KusChatAvailability.KUS_ONLINE) {
                    binding.offlineImage.show()
                } else {
                    binding.offlineImage.remove()
                }
            }
        )

        viewModel.waitingText.observe(
            viewLifecycleOwner,
            { waitingText ->
                appbar.waitingLabel.text = waitingText
            }
        )

        viewModel.shouldHideWaitingLabel.observe(
            viewLifecycleOwner,
            { hideLabel ->
                if (hideLabel) {
                    appbar.waitingLabel.remove()
                } else {
                    appbar.waitingLabel.show()
                }
            }
        )

        // Minimising finishes the whole host activity rather than popping this destination, then
        // hides the keyboard.
        appbar.chatMin.setOnClickListener {
            requireActivity().finish()
            binding.root.hideKeyboard()
        }

        // Ending a chat is offered only when the conversation result is a Success. Loading and
        // failed states ignore the tap.
        appbar.endChat.setOnClickListener {
            val conversation = viewModel.conversation.value

            if (conversation is KusResult.Success) {
                try {
                    val conversationId = conversation.data.id
                    val directions =
                        KusChatFragmentDirections.showEndChatBottomSheet(
                            conversationId
                        )
                    findNavController().navigate(directions)
                } catch (e: Exception) {
                    e.printStackTrace()
                    KusLog.kusLogError("Error while navigating to end chat bottom sheet")
                }
            }
        }
    }

    /**
     * Registers one item view for each kind of object the chatUiData observer puts in the list, so
     * every added type needs a matching view here.
     */
    private fun setupRecyclerView(): KusAdapter {
        adapter =
            KusAdapter.createInstance(
                KusSelfChatMessageItemView(chatMessageItemClickListener),
                KusOtherChatMessageItemView(
                    chatMessageItemClickListener,
                    viewLifecycleOwner
                ),
                KusChatEndedItemView(),
                KusChatMergedItemView(openMergedConversationClickListener),
                KusTypingIndicatorItemView(),
                KusBlankItemView(),
                KusChatSatisfactionItemView(satisfactionRatingItemListener),
                KusQuickReplyItemView(quickReplyClickListener),
                KusKbDeflectItemView(kbDeflectClickListener)
            )
        binding.rvChat.adapter = adapter
        // Without an animator, replacing the whole list on each emission causes no change
        // animations.
        binding.rvChat.itemAnimator = null
        return adapter
    }

    /**
     * Marks the conversation read whenever the screen leaves the foreground, not only on exit.
     */
    override fun onPause() {
        super.onPause()
        viewModel.markRead()
    }

    /**
     * Notifies the view model before the fragment goes away and hides the keyboard through the
     * last bound root.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy()
        binding.root.hideKeyboard()
    }

    /**
     * The input view owns the request codes it issued through startIntentEvent, so results are
     * passed straight to it.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        binding.inputView.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Mirrors onActivityResult for the permission requests raised by requestPermissionEvent.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        binding.inputView.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Navigates only when the conversation has an id and the satisfaction has a question. A
     * missing question is logged at debug level with no navigation, and a missing answer is sent
     * as an empty string.
     */
    fun openSatisfactionFeedback(satisfaction: KusUIChatSatisfaction) {
        viewModel.conversation.value?.dataOrNull?.id?.let { conversationId ->
            try {
                val directions =
                    satisfaction.question?.let { question ->
                        KusChatFragmentDirections.showSatisfactionResponseBottomSheet(
                            ratingId = satisfaction.id,
                            questionId = question.id,
                            questionPrompt = question.prompt,
                            conversationId = conversationId,
                            answerText = satisfaction.answer?.answer ?: ""
                        )
                    } ?: run {
                        KusLog.kusLogDebug("Error opening satisfaction feedback, question cannot be null")
                        null
                    }
                directions?.let {
                    findNavController().navigate(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                KusLog.kusLogError("Error while navigating to satisfaction response bottom sheet")
            }
        }
    }

    /**
     * Any failure to navigate to the confirmation sheet is logged instead of thrown.
     */
    private fun showSatisfactionSubmittedConfirmation() {
        try {
            val directions =
                KusChatFragmentDirections.Showsatisfactionconfirmation()
            findNavController().navigate(directions)
        } catch (e: Exception) {
            e.printStackTrace()
            KusLog.kusLogError("Error while navigating to satisfaction confirmation bottom sheet")
        }
    }

    /**
     * The bottom sheet writes "mllSelection" into this destination's saved-state handle. That
     * entry resumes when the sheet closes, so the value is read on ON_RESUME.
     */
    private fun setupMllObserver() {
        val navBackStackEntry = findNavController().getBackStackEntry(R.id.kus_chat_screen_dest)

        // Lifecycle observer to handle data from MLL bottom sheet
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME &&
                    navBackStackEntry.savedStateHandle.contains("mllSelection")
                ) {
                    (navBackStackEntry.savedStateHandle.get<KusMLLChild>("mllSelection"))?.let { mllData ->
                        viewModel.mllOptionSelected(mllData)
                    }
                    // The key is removed even when its value was null, so each selection is
                    // consumed once and a later resume does not resubmit it.
                    navBackStackEntry.savedStateHandle.remove<KusMLLChild>("mllSelection")
                }
            }
        // The observer is attached to the back-stack entry, which outlives this view.
        navBackStackEntry.lifecycle.addObserver(observer)

        // Detaching it when the view is destroyed keeps a recreated view from stacking a second
        // observer on the same entry.
        viewLifecycleOwner.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    navBackStackEntry.lifecycle.removeObserver(observer)
                }
            }
        )
    }

    /**
     * A null id opens a new conversation and a non-null id opens an existing one, as with merged
     * chats. eventCode is always null from here.
     */
    private fun openConversation(conversationId: String?) {
        try {
            val directions =
                KusChatFragmentDirections.actionOpenNewConversation(
                    conversationId = conversationId, eventCode = null
                )
            findNavController().navigate(directions)
        } catch (e: Exception) {
            e.printStackTrace()
            KusLog.kusLogError("Error while navigating to new conversation")
        }
    }
}
