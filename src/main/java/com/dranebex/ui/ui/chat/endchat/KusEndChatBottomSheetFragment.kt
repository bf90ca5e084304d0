/*
 * Shows a confirmation sheet built in code with a text and two buttons. Ending the chat calls the
 * core. On success it pushes the returned conversation into the conversation list and the open
 * chat, then closes the sheet. On failure the sheet stays open and a toast asks the customer to
 * try again.
 */
package com.dranebex.ui.ui.chat.endchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.dranebex.core.models.KusResult
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.utils.extensions.addButton
import com.dranebex.ui.utils.extensions.addText
import com.dranebex.ui.utils.extensions.kusColumn
import com.dranebex.ui.utils.extensions.showToast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch

/**
 * Asks whether to end the chat (the `conversationId` argument) and ends it through the core; the
 * ended conversation reaches the open chat and the conversation list.
 */
internal class KusEndChatBottomSheetFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        kusColumn(requireContext()).apply {
            addText(getString(R.string.kus_end_chat_confirm))
            addButton(getString(R.string.kus_end_chat)) { endChat() }
            addButton(getString(R.string.kus_cancel)) { dismiss() }
        }

    private fun endChat() {
        // The conversationId argument must be set; a missing one throws before any call to the
        // core.
        val conversationId = requireArguments().getString("conversationId")!!
        // The call runs in the sheet's lifecycle scope, so destroying the sheet mid-call cancels
        // it and neither repository is updated.
        lifecycleScope.launch {
            val result = KusUiServiceLocator.chatProvider().endConversation(conversationId)
            if (result is KusResult.Success) {
                // The list is updated first, then the open chat, which applies the conversation
                // only when its id matches the open one.
                KusUiServiceLocator.provideConversationRepository().updateConversation(result.data)
                KusUiServiceLocator.provideChatMessageRepository().updateIfCurrentConversation(result.data)
                dismiss()
            } else {
                context?.showToast(getString(R.string.kus_offline_try_again))
            }
        }
    }
}
