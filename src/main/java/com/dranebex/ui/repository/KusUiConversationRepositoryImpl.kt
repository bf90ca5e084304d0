/*
 * Keeps the conversation list in one LiveData that the UI observes. A fetch posts Loading and then
 * whatever result the core returns. Later single conversations are merged into the last successful
 * list by id, or put at its head when they are new. createConversation sends its created
 * conversation through the same merge, so a new chat shows at the top without a refetch.
 */
package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.providers.KusChatProvider

/**
 * The conversations of the customer, read through the core's [chatProvider].
 */
internal class KusUiConversationRepositoryImpl(
    private val chatProvider: KusChatProvider,
    private val conversations: MutableLiveData<KusResult<List<KusConversation>>> = MutableLiveData()
) : KusUiConversationRepository {

    override fun observeConversations(): LiveData<KusResult<List<KusConversation>>> = conversations

    override suspend fun fetchConversations() {
        conversations.postValue(KusResult.Loading)
        // The core's result is posted as it is, so an error result replaces the list and later
        // updates stop until a fetch succeeds.
        conversations.postValue(chatProvider.getConversations())
    }

    override fun updateConversation(conversation: KusConversation) {
        // Before the first fetch there is no list to put it in; the fetch will bring it.
        val list = conversations.value?.dataOrNull ?: return
        val index = list.indexOfFirst { it.id == conversation.id }
        // Example: list [a, b] with b' of b's id gives [a, b']; an unknown c gives [c, a, b].
        val updated = if (index < 0) listOf(conversation) + list else list.toMutableList().also { it[index] = conversation }
        conversations.postValue(KusResult.Success(updated))
    }

    override suspend fun createConversation(
        messages: List<String>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> =
        chatProvider.createConversation(messages, messageAction, lastDeflectionData).also {
            // Only a successful creation touches the list; an error result is returned unchanged.
            it.dataOrNull?.let { created -> updateConversation(created.first) }
        }
}
