/*
 * Shows the satisfaction follow-up question and sends the customer's answer. The response sheet
 * reads its prompt, earlier answer, rating id and conversation id from its arguments. Submitting
 * launches a coroutine tied to the fragment's lifecycle. On success it stores the returned form in
 * the chat repository, then replaces the sheet with the confirmation sheet. On any other result it
 * shows an offline toast and leaves the sheet open for another try.
 */
package com.dranebex.ui.ui.chat.satisfaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.utils.extensions.addButton
import com.dranebex.ui.utils.extensions.addText
import com.dranebex.ui.utils.extensions.kusColumn
import com.dranebex.ui.utils.extensions.showToast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch

/**
 * The satisfaction form's follow-up question (`questionPrompt`) with the answer given so far
 * (`answerText`); submitting sends the answer through the core, shows it in the chat and shows the
 * confirmation.
 */
internal class KusSatisfactionResponseBottomSheetFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        kusColumn(requireContext()).apply {
            addText(requireArguments().getString("questionPrompt"))
            val answer = EditText(context).apply {
                // The earlier answer is prefilled so that changing an answer starts from it.
                setText(requireArguments().getString("answerText"))
                setHint(R.string.kus_your_answer)
            }
            addView(answer)
            // The text is read when the button is tapped, so the submitted answer is whatever is
            // typed at that moment.
            addButton(getString(R.string.kus_submit)) { submit(answer.text.toString()) }
        }

    private fun submit(answer: String) {
        val arguments = requireArguments()
        val chatMessageRepository = KusUiServiceLocator.provideChatMessageRepository()
        lifecycleScope.launch {
            // "ratingId" and "conversationId" must be in the arguments; the `!!` throws when
            // either is missing.
            val result = KusUiServiceLocator.chatProvider().submitSatisfactionForm(
                arguments.getString("ratingId")!!,
                KusSatisfactionNetworkPostBody(answer = answer),
                arguments.getString("conversationId")!!
            )
            if (result is KusResult.Success) {
                // When the success carries no data the chat is not updated, but the confirmation
                // is still shown.
                result.data?.let { chatMessageRepository.onSatisfactionReceived(arguments.getString("conversationId")!!, it) }
                // Popping the response sheet inclusively replaces it, so going back from the
                // confirmation skips the form.
                val replace = NavOptions.Builder().setPopUpTo(R.id.kus_satisfaction_response_bottom_sheet_dest, true).build()
                findNavController().navigate(R.id.kus_satisfaction_confirmation_bottom_sheet_dest, null, replace)
            } else {
                // `context` may be null if the fragment is detached when the result arrives, and
                // then no toast is shown.
                context?.showToast(getString(R.string.kus_offline_try_again))
            }
        }
    }
}

/**
 * Thanks the customer for the rating.
 */
internal class KusSatisfactionConfirmationBottomSheetFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        kusColumn(requireContext()).apply { addText(getString(R.string.kus_satisfaction_thanks)) }
}
