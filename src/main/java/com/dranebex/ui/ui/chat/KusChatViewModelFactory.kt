/*
 * Creates the chat screen's view model from the navigation arguments and the shared repositories,
 * passing them through unchanged except for the conversation id.
 */
package com.dranebex.ui.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiKbRepository

/**
 * Builds the [KusChatViewModel] of the conversation [conversationId] (null: a new one).
 */
internal class KusChatViewModelFactory(
    private val conversationId: String?,
    private val defaultMessage: String?,
    private val chatProvider: KusChatProvider,
    private val chatMessageRepository: KusUiChatMessageRepository,
    private val kbRepository: KusUiKbRepository
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Whatever modelClass is asked for, a KusChatViewModel is returned; a null conversationId
     * reaches the view model as an empty string.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = KusChatViewModel(
        conversationId.orEmpty(), defaultMessage, chatProvider, chatMessageRepository, kbRepository
    ) as T
}
