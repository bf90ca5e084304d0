/*
 * Shows the user's conversation list and sends them into a chat screen. The view model is built on
 * first use from the navigation arguments and the service locator. Its LiveData values drive the
 * list, the empty and network-error views, the refresh spinner, button labels, the toolbar texts
 * and the watermark. Item clicks, both create buttons and a view-model event all go through
 * openChat, which navigates with an optional conversation id and default message. The binding must
 * be set in onCreateView before onViewCreated, and setupRecyclerView must run before the list
 * observer that receives its adapter.
 */
package com.dranebex.ui.ui.conversation

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentConversationBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusConversationFragment : Fragment() {

    /**
     * Set in onCreateView; any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: KusFragmentConversationBinding

    private val safeArgs by navArgs<KusConversationFragmentArgs>()
    /**
     * The factory lambda only runs when the view model is first created, so it reads safeArgs at
     * that point; later lookups reuse the stored instance.
     */
    private val viewModel: KusConversationViewModel by viewModels {
        KusConversationViewModelFactory(
            safeArgs.openConversationWithId,
            KusUiServiceLocator.chatProvider(),
            KusUiServiceLocator.provideConversationRepository(),
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = KusFragmentConversationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Navigate to a conversation when the view model asks for it
        viewModel.openConversationWithId.observe(viewLifecycleOwner, KusEventObserver {
            KusLog.kusLogDebug("Opening conversation with id $it")
            // Only this event-driven path passes the default message from the arguments; the
            // buttons and list items open chats without one.
            openChat(it, safeArgs.openNewConversationWithDefaultMessage)
        })

        // Toolbar
        setupAppBar()

        // RecyclerView & Adapter
        val adapter = setupRecyclerView()

        // Handle live data values
        viewModel.conversationList.observe(
            viewLifecycleOwner, ConversationListObserver(binding, adapter)
        )

        viewModel.emptyChatHistory.observe(
            viewLifecycleOwner, EmptyChatHistoryObserver(binding)
        )

        viewModel.hideNewConversationButton.observe(
            viewLifecycleOwner, HideNewConversationButtonObserver(binding)
        )

        viewModel.hideNewConversationButtonInEmptyView.observe(
            viewLifecycleOwner, HideNewConversationButtonInEmptyViewObserver(binding)
        )

        viewModel.networkError.observe(
            viewLifecycleOwner, NetworkErrorObserver(binding)
        )

        // Click listener for add button for empty chat list
        binding.emptyChatView.btnCreateConversation.setOnClickListener {
            // Called with no arguments, so the navigation action gets null for both the
            // conversation id and the default message.
            openChat()
        }

        //Retry conversation if retry button clicked
        binding.noNetworkView.retryConversation.setOnClickListener {
            // Same reload as pull-to-refresh; the spinner state then follows swipeRefreshValue.
            viewModel.fetchConversations()
        }

        viewModel.swipeRefreshValue.observe(viewLifecycleOwner) {
            // Driven by the view model so the spinner stops when a fetch ends, whether the user or
            // the retry button started it.
            binding.conversationListSwipeRefresh.isRefreshing = it
        }

        // Swipe to refresh layout implementation
        binding.conversationListSwipeRefresh.setOnRefreshListener {
            // this is triggered by SwipeRefreshLayout
            KusLog.kusLogDebug("onRefresh called from KUS Conversation")
            viewModel.fetchConversations()
        }

        // New conversation button
        binding.btnNewConversation.setOnClickListener {
            openChat()
        }

        viewModel.chatAvailability.observe(viewLifecycleOwner) { availability ->
            if (availability != KusChatAvailability.KUS_ONLINE) {
                binding.btnNewConversation.text = getString(R.string.kus_leave_a_message)
                binding.emptyChatView.btnCreateConversation.text =
                    getString(R.string.kus_leave_a_message)
            } else {
                binding.btnNewConversation.text = getString(R.string.kus_new_conversation)
                binding.emptyChatView.btnCreateConversation.text =
                    getString(R.string.kus_new_conversation)
            }
        }

        viewModel.greetingText.observe(viewLifecycleOwner) { greetingText ->
            if (!greetingText.isNullOrBlank()) {
                // The toolbar views are nullable because some layouts lack them; the safe calls
                // make this a no-op there.
                binding.motionToolbar?.greeting?.text = greetingText
            }
        }

        viewModel.waitingText.observe(viewLifecycleOwner) { waitingText ->
            if (!waitingText.isNullOrBlank()) {
                binding.motionToolbar?.waiting?.text = waitingText
            }
        }

        viewModel.dranebexBranding.observe(viewLifecycleOwner) { isOn ->
            if (isOn) {
                binding.dranebexWatermark.show()
            } else {
                binding.dranebexWatermark.remove()
            }
        }
    }

    /**
     * Each list item click opens that conversation by id; the returned adapter is the one attached
     * to the RecyclerView.
     */
    private fun setupRecyclerView(): KusAdapter {
        val adapter = KusAdapter.createInstance(
            KusConversationItemView(object :
                KusConversationItemViewHolder.ConversationItemListener {
                override fun onClick(conversation: KusUIConversation) {
                    openChat(conversation.id)
                }
            }, viewLifecycleOwner)
        )

        binding.rvConversation.apply {
            addItemDecoration(
                DividerItemDecoration(
                    this@KusConversationFragment.context, DividerItemDecoration.VERTICAL
                )
            )
            this.adapter = adapter
        }

        return adapter
    }

    private fun setupAppBar() {
        // Finishes the whole activity rather than popping this fragment.
        binding.min?.setOnClickListener {
            requireActivity().finish()
        }

        // Setup toolbar with team details
        viewModel.chatSettingLiveData.observe(viewLifecycleOwner) { chatSetting ->
            if (chatSetting != null) {
                // Avatar and greeting are only filled in portrait, while the title below is set in
                // every orientation.
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    binding.motionToolbar?.teamAvatar?.setAvatarView(
                        chatSetting.teamName, chatSetting.teamIconUrl
                    )
                    binding.motionToolbar?.greeting?.text = chatSetting.greeting
                }
                binding.title?.text = chatSetting.teamName
            }
        }
    }

    // Simply open chat (regardless of it is new or old conversation)
    private fun openChat(conversationId: String? = null, defaultMessage: String? = null) {
        try {
            // Both arguments may be null, as the no-argument openChat calls show.
            val action = KusConversationFragmentDirections.actionOpenConversation(
                conversationId, defaultMessage
            )

            findNavController().navigate(action)
        } catch (e: Exception) {
            e.printStackTrace()
            KusLog.kusLogError("Error while navigating to conversation ${e.message}")
        }
    }
}
