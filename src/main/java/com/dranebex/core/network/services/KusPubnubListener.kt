package com.dranebex.core.network.services

import com.dranebex.core.DranebexCore
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.asChatMessage
import com.dranebex.core.models.pubnub.asConversation
import com.dranebex.core.models.pubnub.asKusConversationMergeData
import com.dranebex.core.models.pubnub.asSatisfaction
import com.dranebex.core.models.pubnub.asTypingStatus
import com.dranebex.core.models.pubnub.getMessageEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The subscribe callback of the real-time side. It turns what arrives on the customer's channels
 * into chat events and hands each to every [KusChatListener] registered with [DranebexCore], one
 * event after another in the order they arrived, on a background thread:
 * - a conversation's "ext-" channel: a chat message (the conversation created on its first
 *   message, an agent joined on an agent's first message, the message, the preview; an agent's
 *   message is marked delivered and recounts the unread messages), a satisfaction form
 *   ("eventType": "satisfaction");
 * - a conversation's "ext-meta-" channel: a read receipt recounts the unread messages;
 * - the customer's "ext-meta-cust-" channel: "eventType" "conversation_ended",
 *   "conversation_unended", "assistant_ended" (with the conversation's document),
 *   "conversation_merged" (a [com.dranebex.core.models.chat.KusConversationMerge]) and
 *   "customer_merged" (the customer's id as the document's data id);
 * - a signal on a conversation's "shrd-" channel: an agent's typing status.
 * Presence events and statuses are only logged.
 */
internal class KusPubnubListener(
    private val chatProvider: KusChatProvider,
    private val chatMessageRepository: KusChatMessageRepository,
    private val conversationRepository: KusConversationRepository,
    private val pubnubService: KusPubnubApi,
) : SubscribeCallback() {
    /** The events to handle, in the order they arrived; one coroutine handles them one by one. */
    private val events = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    /**
     * One consumer for the whole listener keeps events in arrival order. handle catches each
     * event's exceptions, so a failing event does not end the loop.
     */
    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            for (event in events) event()
        }
    }

    override fun status(pubnub: PubNub, pnStatus: PNStatus) =
        KusLog.kusLogPubnub("Pubnub status ${pnStatus.category}")

    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) =
        with(pnPresenceEventResult) { KusLog.kusLogPubnub("Pubnub presence $event of $uuid on $channel") }

    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) = handle("signal") {
        val status = pnSignalResult.asTypingStatus()
        // Other typing statuses are dropped without notifying.
        if (status == KusTypingStatus.USER_TYPING_STARTED || status == KusTypingStatus.USER_TYPING_ENDED) {
            val conversationId = pubnubService.channelIdFromChannelName(pnSignalResult.channel)
            val indicator = KusTypingIndicator(conversationId, pnSignalResult.publisher, status)
            notify { it.onAgentIsTyping(conversationId, indicator) }
        }
    }

    override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) = handle("message") {
        val channel = pnMessageResult.channel
        val conversationId = pubnubService.channelIdFromChannelName(channel)
        // Only a JSON object carries an event type. Any other payload leaves it null and is read
        // as a chat message below.
        val event = pnMessageResult.takeIf { it.message.isJsonObject }?.getMessageEvent()?.eventType
        when {
            // The customer's meta channel also starts with "ext-meta-", so it has to be checked
            // first or its events would be taken for read receipts.
            channel.startsWith("ext-meta-cust-") -> onCustomerEvent(pnMessageResult, event)
            channel.startsWith("ext-meta-") -> if (event == "read") unreadCountChanged(conversationId)
            event == "satisfaction" -> pnMessageResult.asSatisfaction()?.let { satisfaction ->
                notify { it.onSatisfactionEventReceived(conversationId, satisfaction) }
            }
            else -> pnMessageResult.asChatMessage()?.let { onChatMessage(channel, conversationId, it) }
        }
    }

    private suspend fun onChatMessage(channel: String, conversationId: String, received: KusChatMessage) {
        // This falls back to the message as received when it cannot be transformed.
        val message = chatMessageRepository.transformMessage(conversationId, received).dataOrNull ?: received
        val agent = message.direction == KusChatMessageDirection.AGENT
        // These are the messages stored before this one, and a missing timetoken counts as 0. An
        // empty list means this is the conversation's first message, so the conversation was just
        // created.
        val earlier = pubnubService.getChatHistory(channel).dataOrNull.orEmpty().filterIsInstance<KusChatMessage>()
            .filter { (it.pubnubTimetoken ?: 0) < (message.pubnubTimetoken ?: 0) }
        if (earlier.isEmpty()) {
            conversationRepository.getConversation(conversationId).dataOrNull?.let { conversation ->
                notify { it.onConversationCreated(conversation) }
            }
        }
        val sender = message.sentByUser.takeIf { agent }
        // An agent joins on the first message from that sender in that direction, so a second
        // agent's first message also counts as a join.
        if (sender != null && earlier.none { it.direction == message.direction && it.sentById == message.sentById }) {
            notify { it.onAgentJoined(conversationId, sender) }
        }
        notify { it.onChatMessageReceived(conversationId, message) }
        message.body?.takeIf { it.isNotBlank() }?.let { body -> notify { it.onPreviewChanged(conversationId, body) } }
        if (agent) {
            // Only agent messages are marked delivered, and the unread messages are recounted
            // afterwards.
            chatMessageRepository.markAsDelivered(conversationId, listOf(message))
            unreadCountChanged(conversationId)
        }
    }

    private suspend fun onCustomerEvent(result: PNMessageResult, event: String?) {
        when (event) {
            "conversation_merged" -> result.asKusConversationMergeData()?.let { merge ->
                val source = merge.sourceConversationId?.let { conversationRepository.getConversation(it).dataOrNull }
                val target = merge.targetConversationId?.let { conversationRepository.getConversation(it).dataOrNull }
                if (source != null && target != null) {
                    // The source is marked as merged into the target before listeners see it. A
                    // merge is reported only when both conversations can be read.
                    source.mergedTo = target.id
                    notify { it.onConversationMerged(target, source) }
                }
            }
            "customer_merged" -> result.message.asJsonObject.getAsJsonObject("data")?.get("id")?.asString?.let { id ->
                notify { it.onCustomerMerged(id) }
            }
            "conversation_ended", "conversation_unended", "assistant_ended" -> {
                // An unreadable document ends handling here: no listener is told and the unread
                // messages are not recounted.
                val conversation = result.asConversation() ?: return
                when (event) {
                    "conversation_ended" -> notify { it.onConversationEnded(conversation) }
                    "conversation_unended" -> notify { it.onConversationUnended(conversation) }
                    else -> notify { it.onAssistantEnded(conversation) }
                }
                unreadCountChanged(conversation.id)
            }
            else -> KusLog.kusLogPubnub("Pubnub customer event $event not handled")
        }
    }

    /**
     * Counts the unread messages again (the provider posts the total) and tells the listeners
     * the count of [conversationId].
     */
    private suspend fun unreadCountChanged(conversationId: String) {
        // A conversation missing from the map, such as one no longer open, reports 0.
        val count = chatProvider.refreshUnreadCount()[conversationId] ?: 0
        notify { it.onUnreadCountChange(conversationId, count) }
    }

    private fun notify(event: (KusChatListener) -> Unit) = DranebexCore.getInstance().notifyChatListeners(event)

    /**
     * Runs [block] once the events that arrived before are handled; a failure is logged.
     */
    private fun handle(what: String, block: suspend () -> Unit) {
        // The channel is unlimited, so trySend never waits and the PubNub callback thread is not
        // held up by slow handling.
        events.trySend {
            try {
                block()
            } catch (e: Exception) {
                KusLog.kusLogError("Error while handling a pubnub $what ${e.localizedMessage}")
            }
        }
    }
}
