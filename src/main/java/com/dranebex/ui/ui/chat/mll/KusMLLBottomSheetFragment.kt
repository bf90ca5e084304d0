package com.dranebex.ui.ui.chat.mll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.navigation.fragment.findNavController
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.ui.utils.extensions.addButton
import com.dranebex.ui.utils.extensions.addText
import com.dranebex.ui.utils.extensions.kusColumn
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The options under a multi-level list option (the `mllChild` argument). An option with options
 * under it lists those in turn; any other is handed back to the chat as "mllSelection" in the
 * saved state of the previous back-stack entry.
 */
internal class KusMLLBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * The sheet needs a serialized KusMLLChild under "mllChild"; without one, requireArguments or
     * the cast throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        kusColumn(requireContext()).also { list(it, requireArguments().getSerializable("mllChild") as KusMLLChild) }

    private fun list(column: LinearLayout, option: KusMLLChild) {
        // Drilling down reuses the same column, so each deeper level replaces the one shown rather
        // than stacking under it.
        column.removeAllViews()
        column.addText(option.displayName)
        option.children.orEmpty().forEach { child ->
            column.addButton(child.displayName) {
                // An option whose children are null or empty is the final choice.
                if (child.children.isNullOrEmpty()) {
                    // With no previous entry, nothing is handed back, but the sheet is still
                    // dismissed.
                    findNavController().previousBackStackEntry?.savedStateHandle?.set("mllSelection", child)
                    dismiss()
                } else {
                    list(column, child)
                }
            }
        }
    }
}
