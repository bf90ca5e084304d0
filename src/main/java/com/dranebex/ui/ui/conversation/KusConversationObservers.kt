package com.dranebex.ui.ui.conversation

import android.view.View
import androidx.lifecycle.Observer
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentConversationBinding
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * Shows the conversations in the list (the screen's [binding] is not needed for it).
 */
internal class ConversationListObserver(
    binding: KusFragmentConversationBinding,
    private val adapter: KusAdapter
) : Observer<List<KusUIConversation>> {
    /**
     * The list is passed on as it comes, null included.
     */
    override fun onChanged(conversations: List<KusUIConversation>?) = adapter.submitList(conversations)
}

/**
 * Shows the empty view while the customer has no conversations.
 */
internal class EmptyChatHistoryObserver(private val binding: KusFragmentConversationBinding) : Observer<Boolean> {
    /**
     * A null value counts as not empty, so the empty view is hidden.
     */
    override fun onChanged(empty: Boolean?) = binding.emptyChatView.root.showIf(empty == true)
}

/**
 * Hides the header's new-conversation button.
 */
internal class HideNewConversationButtonObserver(private val binding: KusFragmentConversationBinding) : Observer<Boolean> {
    /**
     * A null value counts as not hiding, so the button shows.
     */
    override fun onChanged(hide: Boolean?) = binding.btnNewConversation.showIf(hide != true)
}

/**
 * Hides the empty view's new-conversation button.
 */
internal class HideNewConversationButtonInEmptyViewObserver(private val binding: KusFragmentConversationBinding) : Observer<Boolean> {
    /**
     * A null value counts as not hiding, so the button shows.
     */
    override fun onChanged(hide: Boolean?) = binding.emptyChatView.btnCreateConversation.showIf(hide != true)
}

/**
 * Shows the no-network view (with its retry button) when the list could not be fetched.
 */
internal class NetworkErrorObserver(private val binding: KusFragmentConversationBinding) : Observer<Boolean> {
    /**
     * A null value counts as no error, so the no-network view is hidden.
     */
    override fun onChanged(error: Boolean?) = binding.noNetworkView.root.showIf(error == true)
}

/**
 * Applied in both directions on every change, so a view shown once is hidden again when the value
 * turns.
 */
private fun View.showIf(visible: Boolean) = if (visible) show() else remove()
