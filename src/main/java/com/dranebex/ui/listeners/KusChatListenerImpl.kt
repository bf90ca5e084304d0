/*
 * Receives the core's real-time chat callbacks and routes each into the UI conversation and
 * message repositories. Typing and conversation updates reach the repositories directly on the
 * calling thread. Received messages, satisfaction events and list refreshes run as coroutines in
 * Dranebex.scope, so they may finish after the callback returns. When a received agent message is
 * not taken by the message repository, a chat notification is posted through the system
 * NotificationManager.
 */
package com.dranebex.ui.listeners

import android.app.NotificationManager
import android.content.Context
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusPushNotification
import com.dranebex.ui.Dranebex
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.utils.helpers.sendDranebexChatNotification
import kotlinx.coroutines.launch

/**
 * The UI's chat listener: hands the core's real-time events to the UI repositories, and shows a
 * chat notification for an agent's message in a conversation that is not open on screen.
 */
internal class KusChatListenerImpl(
    private val conversationRepository: KusUiConversationRepository,
    private val chatMessageRepository: KusUiChatMessageRepository,
    @Suppress("unused") private val chatProvider: KusChatProvider,
    private val context: Context
) : KusChatListener {

    /**
     * Forwarded synchronously, without a coroutine, so the typing state changes on the callback's
     * own thread.
     */
    override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) =
        chatMessageRepository.updateAgentTyping(conversationId, typingIndicator)

    // The agent arrives with the conversation's next update.
    override fun onAgentJoined(conversationId: String, agent: KusUser) = Unit

    override fun onAssistantEnded(conversation: KusConversation) = updateConversation(conversation)

    override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) {
        Dranebex.scope.launch {
            // The notification depends on this result. The message repository is asked first, and
            // only a false answer leads on to the notification check.
            val shown = chatMessageRepository.addOrIgnoreChatMessage(conversationId, chatMessage)
            // Only agent messages notify. A message in any other direction that the repository
            // does not take is dropped silently.
            if (!shown && chatMessage.direction == KusChatMessageDirection.AGENT) {
                // A null body becomes an empty string, so the notification always gets text even
                // for a message with no body.
                val notification = KusPushNotification(conversationId, chatMessage.body.orEmpty(), chatMessage.sentByUser)
                // getSystemService can return null, and the safe call then skips the notification.
                // The application context is passed so the notification does not hold on to the
                // listener's context.
                context.getSystemService(NotificationManager::class.java)
                    ?.sendDranebexChatNotification(notification, context.applicationContext)
            }
        }
    }

    override fun onConversationCreated(conversation: KusConversation) =
        conversationRepository.updateConversation(conversation)

    override fun onConversationEnded(conversation: KusConversation) = updateConversation(conversation)

    override fun onConversationMerged(mergedConversation: KusConversation, previousConversation: KusConversation) {
        // The conversation repository gets the previous conversation, not the merged one. The
        // message repository then takes previous first and merged second, which is the reverse of
        // this callback's parameter order.
        conversationRepository.updateConversation(previousConversation)
        chatMessageRepository.onConversationMerged(previousConversation, mergedConversation)
    }

    override fun onConversationUnended(conversation: KusConversation) = updateConversation(conversation)

    /**
     * The customer id is ignored; the whole conversation list is fetched again.
     */
    override fun onCustomerMerged(customerId: String) = refreshConversations()

    /**
     * The conversation id and preview text are ignored; a full fetch brings in the new preview
     * instead.
     */
    override fun onPreviewChanged(conversationId: String, preview: String) = refreshConversations()

    override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) {
        Dranebex.scope.launch { chatMessageRepository.onSatisfactionReceived(conversationId, satisfaction) }
    }

    // The bottom bar's badge follows the core's own unread count.
    override fun onUnreadCountChange(conversationId: String, unreadCount: Int) = Unit

    /**
     * Shared by the assistant-ended, ended and unended callbacks. The conversation repository
     * updates at once on the caller's thread, while the message repository's update runs later in
     * a coroutine.
     */
    private fun updateConversation(conversation: KusConversation) {
        conversationRepository.updateConversation(conversation)
        // updateIfCurrentConversation is left to decide whether this conversation is the one on
        // screen, so every conversation update passes through it.
        Dranebex.scope.launch { chatMessageRepository.updateIfCurrentConversation(conversation) }
    }

    private fun refreshConversations() {
        // Each call launches its own fetch. Two quick events, such as a preview change followed by
        // a customer merge, start two separate fetches.
        Dranebex.scope.launch { conversationRepository.fetchConversations() }
    }
}
