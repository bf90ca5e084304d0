package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction

/**
 * The customer's conversations as the UI shows them, kept up to date with real-time events.
 */
internal interface KusUiConversationRepository {
    /**
     * The conversations, in the service's order, once fetched.
     */
    fun observeConversations(): LiveData<KusResult<List<KusConversation>>>

    /**
     * Fetches the conversations afresh.
     */
    suspend fun fetchConversations()

    /**
     * Puts [conversation] in the fetched list: in place of the one with its id, else first.
     */
    fun updateConversation(conversation: KusConversation)

    /**
     * Creates a conversation with [messages] through the core and lists it.
     */
    suspend fun createConversation(
        messages: List<String>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>
}
