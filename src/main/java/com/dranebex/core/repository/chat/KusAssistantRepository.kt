package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction

/**
 * Reads the assistant configuration and posts messages to it for a conversation.
 */
interface KusAssistantRepository {
    /**
     * Get the Assistant with the given id
     * @param assistantId The assistant id to get
     * @return [KusResult] containing [KusAssistant] returned in [KusResult.Success.data] if retrieved successfully
     *         else [KusResult.Error]
     */
    suspend fun getAssistant(assistantId: String): KusResult<KusAssistant>

    /**
     * Post the details of the Assistant Message on the server
     * @param body Message body
     * @param messageAction Optional selected action; its display text and value are sent with the message
     * @param conversationId Conversation Id
     * @param assistantId Assistant Id
     * @param isInitialMessage Whether the assistant details and initial messages are sent along with the message
     * @param lastDeflectionData Deflection Data
     * @return [KusResult.Success] if message was posted successfully, else [KusResult.Error]
     */
    suspend fun postAssistantMessage(
        body: String,
        messageAction: KusMessageAction? = null,
        conversationId: String,
        assistantId: String,
        isInitialMessage: Boolean = false,
        lastDeflectionData: KusKbLastDeflectionData? = null,
    ): KusResult<KusChatMessage>

    /**
     * Drops any cached assistant state so later calls start from the server again.
     */
    fun clear()
}
