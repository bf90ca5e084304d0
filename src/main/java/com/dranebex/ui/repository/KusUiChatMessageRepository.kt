package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.ui.model.KusSplitChatMessage

/**
 * A markdown image in a message body: `![text](url)`.
 */
internal val imageRegex = Regex("""!\[[^\]]*]\([^)]*\)""")

/**
 * A web address.
 */
internal val urlRegex = Regex("""https?://[^\s)]+""")

/**
 * The open conversation of the chat screen and its messages, split into bubbles, kept up to date
 * with what is sent and what arrives in real time.
 */
internal interface KusUiChatMessageRepository {
    /**
     * Loads the conversation [conversationId] as the open one.
     */
    suspend fun observeCurrentConversation(conversationId: String): LiveData<KusResult<KusConversation>>

    /**
     * The messages of the open conversation.
     */
    fun getChatMessages(conversationId: String): LiveData<KusResult<List<Any>>>

    /**
     * The agent's typing status in the open conversation.
     */
    fun observeAgentTypingIndicator(conversationId: String): LiveData<KusTypingIndicator?>

    /**
     * Fetches the messages of [conversationId] afresh.
     */
    suspend fun fetchChatMessages(conversationId: String)

    /**
     * Sends [message] with [attachments] into [conversationId].
     */
    suspend fun sendMessageWithAttachment(
        message: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<KusChatMessage>

    /**
     * Adds a satisfaction form that arrived for [conversationId] when it is the open one.
     * @return whether it was added
     */
    suspend fun onSatisfactionReceived(conversationId: String, satisfaction: KusSatisfaction): Boolean

    /**
     * Replaces the open conversation with [conversation] when it is the same one.
     */
    suspend fun updateIfCurrentConversation(conversation: KusConversation)

    /**
     * Creates a conversation with [messages] and opens it.
     */
    suspend fun createConversation(
        messages: List<String>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>

    /**
     * Shows the agent's [typingIndicator] when [conversationId] is the open conversation.
     */
    fun updateAgentTyping(conversationId: String, typingIndicator: KusTypingIndicator)

    /**
     * Forgets the open conversation, its messages and the typing status.
     */
    fun clear()

    /**
     * Adds a message that arrived for [conversationId] when it is the open one.
     * @return whether it belonged to the open conversation
     */
    suspend fun addOrIgnoreChatMessage(conversationId: String, chatMessage: KusChatMessage): Boolean

    /**
     * Marks the open conversation merged when it is [source].
     */
    fun onConversationMerged(source: KusConversation, target: KusConversation)

    /**
     * Submits [rating] for the satisfaction form [conversationSatisfactionId].
     */
    suspend fun submitSatisfactionRating(
        conversationSatisfactionId: String,
        rating: Int,
        conversationId: String
    ): KusResult<KusSatisfaction?>

    /**
     * The team as a user, for messages without a sender.
     */
    suspend fun getOrgAsUser(): KusUser?

    /**
     * The assistant's opening messages, split into bubbles.
     */
    suspend fun getInitialMessages(): List<KusSplitChatMessage>
}
