package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment

/**
 * Message operations for a chat conversation; each suspending call reports failure as an error
 * result rather than a thrown exception.
 */
interface KusChatMessageRepository {
    /**
     * Mark the passed [messages] as delivered in [conversationId]
     * @param conversationId Conversation Id
     * @param messages List of messages to mark as delivered
     * @return [KusResult] containing [Boolean] wrapped in [KusResult.Success.data] if successful,
     *         else [KusResult.Error]
     */
    suspend fun markAsDelivered(
        conversationId: String,
        messages: List<KusChatMessage>,
    ): KusResult<Boolean>

    /**
     * Mark the new agent messages as delivered
     */
    suspend fun markNewAgentMessagesDelivered()

    /**
     * Transform the given [chatMessage] and perform appropriate operations as required
     *
     * @param conversationId Conversation Id
     * @param chatMessage Message object
     * @return [KusResult.Success] containing the transformed [KusChatMessage] if successfully
     *        else [KusResult.Error]
     */
    suspend fun transformMessage(
        conversationId: String,
        chatMessage: KusChatMessage,
    ): KusResult<KusChatMessage>

    /**
     * Send the typing status to the server
     * @param conversationId Conversation id
     * @param typingStatus Typing status object
     * @return [KusResult.Success] containing boolean if sent to server successfully
     *         else [KusResult.Error]
     */
    suspend fun sendTypingStatus(
        conversationId: String,
        typingStatus: KusTypingStatus,
    ): KusResult<Boolean>

    /**
     * POST a [message] with [KusUploadAttachment]s to the server
     * @param message Message
     * @param payload Payload
     * @param attachments List of [KusUploadAttachment]s
     * @param conversationId Conversation id
     * @return [KusResult.Success] with [KusChatMessage] object if sent successfully,
     *         else [KusResult.Error]
     */
    suspend fun sendMessageWithAttachment(
        message: String?,
        payload: String?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
    ): KusResult<KusChatMessage>

    /**
     * Fetch the list of chat messages from the server
     * @param conversationId Conversation Id
     * @param page Page at which the data is to be fetched
     * @param pageSize Page size
     * @return [KusResult.Success] with the list of messages if fetched successfully, else [KusResult.Error]
     */
    suspend fun fetchChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int,
    ): KusResult<List<Any>>

    /**
     * Drops any state held by the repository so later calls start fresh.
     */
    fun clear()
}
