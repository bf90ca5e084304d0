/*
 * Builds the root-category view model from the two providers it holds, whatever class is
 * requested.
 */
package com.dranebex.ui.ui.kb.rootcategory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider

internal class KusKbViewModelFactory(
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast holds only when modelClass is KusKbRootCategoryViewModel or one of its
        // supertypes.
        @Suppress("UNCHECKED_CAST")
        return KusKbRootCategoryViewModel(kbProvider, chatProvider) as T
    }
}
