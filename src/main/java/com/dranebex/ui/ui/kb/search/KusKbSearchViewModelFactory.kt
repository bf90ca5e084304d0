package com.dranebex.ui.ui.kb.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dranebex.core.providers.KusKbProvider

/**
 * Builds a [KusKbSearchViewModel] on [kbProvider].
 */
internal class KusKbSearchViewModelFactory(private val kbProvider: KusKbProvider) :
    ViewModelProvider.NewInstanceFactory() {
    /**
     * Always a [KusKbSearchViewModel], whatever [modelClass] asks.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Erasure makes this cast unchecked, so a KusKbSearchViewModel is returned whatever T is.
        @Suppress("UNCHECKED_CAST")
        return KusKbSearchViewModel(kbProvider) as T
    }
}
