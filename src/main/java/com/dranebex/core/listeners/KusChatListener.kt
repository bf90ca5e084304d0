package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser

/**
 * Receives the real-time chat events of the SDK. Register an implementation with the core to be
 * told of them.
 */
interface KusChatListener {

    /**
     * An agent's typing status changed in the conversation [conversationId].
     */
    fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator)

    /**
     * An agent joined the conversation [conversationId].
     */
    fun onAgentJoined(conversationId: String, agent: KusUser)

    /**
     * The assistant of [conversation] finished.
     */
    fun onAssistantEnded(conversation: KusConversation)

    /**
     * A message arrived in the conversation [conversationId].
     */
    fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage)

    /**
     * A conversation was created.
     */
    fun onConversationCreated(conversation: KusConversation)

    /**
     * A conversation was ended.
     */
    fun onConversationEnded(conversation: KusConversation)

    /**
     * [previousConversation] was merged into [mergedConversation].
     */
    fun onConversationMerged(mergedConversation: KusConversation, previousConversation: KusConversation)

    /**
     * An ended conversation was opened again.
     */
    fun onConversationUnended(conversation: KusConversation)

    /**
     * The customer was merged into the customer [customerId].
     */
    fun onCustomerMerged(customerId: String)

    /**
     * The preview of the conversation [conversationId] changed to [preview].
     */
    fun onPreviewChanged(conversationId: String, preview: String)

    /**
     * A satisfaction form was sent in the conversation [conversationId].
     */
    fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction)

    /**
     * The unread count of the conversation [conversationId] changed.
     */
    fun onUnreadCountChange(conversationId: String, unreadCount: Int)
}
