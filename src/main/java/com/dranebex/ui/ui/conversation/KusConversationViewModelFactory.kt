/*
 * Builds the conversation view model from the conversation id, chat provider and repository it is
 * given, for use with a ViewModelProvider.
 */
package com.dranebex.ui.ui.conversation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.repository.KusUiConversationRepository

internal class KusConversationViewModelFactory(
        private val openConversationWithId: String,
        private val chatProvider: KusChatProvider,
        private val conversationRepository: KusUiConversationRepository
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Each call returns a new view model, and the result is cast to the requested type T.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return KusConversationViewModel(openConversationWithId, chatProvider, conversationRepository) as T
    }
}
