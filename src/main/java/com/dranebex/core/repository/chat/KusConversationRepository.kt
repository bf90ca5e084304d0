package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody

/**
 * The customer's conversations.
 */
interface KusConversationRepository {
    /**
     * The conversation [conversationId], from memory when already read, else from the server.
     * @return [KusResult.Success] with the [KusConversation], else [KusResult.Error]
     */
    suspend fun getConversation(conversationId: String): KusResult<KusConversation>

    /**
     * The customer's conversations, in the server's order, read from the server.
     * @return [KusResult.Success] with the list, else [KusResult.Error]
     */
    suspend fun getConversations(): KusResult<List<KusConversation>>

    /**
     * Creates a conversation in [brandId] (none when null).
     * @return [KusResult.Success] with the new [KusConversation], else [KusResult.Error]
     */
    suspend fun createConversation(brandId: String?): KusResult<KusConversation>

    /**
     * Ends the conversation [conversationId].
     * @return [KusResult.Success] with the ended [KusConversation], else [KusResult.Error]
     */
    suspend fun endConversation(conversationId: String): KusResult<KusConversation>

    /**
     * Submits the customer's answer [body] to the satisfaction form [satisfactionId].
     * @return [KusResult.Success] with the updated [KusSatisfaction], else [KusResult.Error]
     */
    suspend fun submitSatisfaction(
        satisfactionId: String,
        body: KusSatisfactionNetworkPostBody,
    ): KusResult<KusSatisfaction>

    /**
     * Forgets the conversations kept in memory.
     */
    fun clear()
}
