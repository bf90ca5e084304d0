/*
 * Runs the real-time side end to end in Robolectric: DranebexCore starts against a KusBackend
 * seeded from DATA, and a second PubNub client, `agent`, publishes to and listens on the
 * customer's channels. Every chat-listener callback is appended to `events` as a short string, so
 * the tests can check both content and order. `eventually` polls a condition while idling the main
 * looper, which lets main-thread callbacks run. Each test calls `start()` first; `stop()`
 * unsubscribes the agent and shuts the backend down.
 */
package com.dranebex.core.network.services

import android.os.Looper
import com.dranebex.backend.KusBackend
import com.dranebex.core.DranebexCore
import com.dranebex.core.DranebexCoreOptions
import com.dranebex.core.KusDocuments.doc
import com.dranebex.core.KusDocuments.entry
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLogOptions
import com.google.gson.JsonParser
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The real-time side from DranebexCore init against the backend replacement, with an agent
 * publishing through a second PubNub client.
 */
@RunWith(RobolectricTestRunner::class)
class KusRealTimeTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own backend seeded
     * with DATA.
     */
    private val backend = KusBackend.start(DATA)
    /**
     * The uuid agent-1 matches the `sentById` of agent messages and the key in DATA's users, which
     * is why joins are reported as "Ana".
     */
    private val agent = PubNub(PNConfiguration().apply { uuid = "agent-1" })
    /**
     * The listener's callbacks append to this list while the test thread reads it, which a
     * CopyOnWriteArrayList allows without copying by hand.
     */
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Each callback writes its kind, then the conversation id, then the detail, so the asserts can
     * strip " $id" and compare the rest.
     */
    private val listener = object : KusChatListener {
        override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) {
            events += "typing $conversationId ${typingIndicator.status}"
        }
        override fun onAgentJoined(conversationId: String, agent: KusUser) {
            events += "joined $conversationId ${agent.displayName}"
        }
        override fun onAssistantEnded(conversation: KusConversation) { events += "assistant ended ${conversation.id}" }
        override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) {
            events += "received $conversationId ${chatMessage.body}"
        }
        override fun onConversationCreated(conversation: KusConversation) { events += "created ${conversation.id}" }
        override fun onConversationEnded(conversation: KusConversation) { events += "ended ${conversation.id}" }
        override fun onConversationMerged(mergedConversation: KusConversation, previousConversation: KusConversation) {
            events += "merged ${previousConversation.id} into ${mergedConversation.id}"
        }
        override fun onConversationUnended(conversation: KusConversation) { events += "unended ${conversation.id}" }
        override fun onCustomerMerged(customerId: String) { events += "customer merged $customerId" }
        override fun onPreviewChanged(conversationId: String, preview: String) {
            events += "preview $conversationId $preview"
        }
        override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) {
            events += "satisfaction $conversationId ${satisfaction.ratingPrompt}"
        }
        override fun onUnreadCountChange(conversationId: String, unreadCount: Int) {
            events += "unread $conversationId $unreadCount"
        }
    }

    @After
    fun stop() {
        // The agent unsubscribes before the backend goes away.
        agent.unsubscribeAll()
        backend.shutdown()
    }

    /** Initialises the core, registers [listener] and waits until the chat is started. */
    private fun start(): KusChatProvider = runBlocking {
        val options = DranebexCoreOptions.Builder().setHostDomain(backend.url)
            .setLogLevel(KusLogOptions.KusLogOptionErrors).build()
        // Init must succeed first; `started` is only joined afterwards, and the `!!` throws if
        // init left it null.
        assertTrue(DranebexCore.init(RuntimeEnvironment.getApplication(), backend.apiKey, options) is KusResult.Success)
        DranebexCore.getInstance().addChatListener(listener)
        DranebexCore.started!!.join()
        DranebexCore.getInstance().kusChatProvider()
    }

    /**
     * Builds "kind-org.cust-customer", plus ".convo-id" when a conversation id is given; with org
     * rt, customer c and conversation k, "ext-convo" gives "ext-convo-rt.cust-c.convo-k". The
     * customer id is read when the channel is built, so call it after `start()`.
     */
    private fun channel(kind: String, conversationId: String? = null) =
        "$kind-${backend.org}.cust-${KusServiceLocator.provideTrackingTokenRepository().getCustomerId()}" +
            conversationId?.let { ".convo-$it" }.orEmpty()

    /**
     * The JSON text is parsed before it is published, so the payload travels as a JSON object
     * rather than a string.
     */
    private fun agentPublishes(channel: String, message: String) =
        agent.publish(channel, JsonParser.parseString(message)).async { _, status -> assertTrue(!status.error) }

    /**
     * The body is placed into the JSON text as is. Direction "out" together with sentById agent-1
     * marks the message as the agent's.
     */
    private fun agentSays(conversationId: String, id: String, body: String, createdAt: Long) =
        agentPublishes(channel("ext-convo", conversationId), doc(entry("chat_message", id,
            """{"body":"$body","direction":"out","sentById":"agent-1","createdAt":$createdAt}""")))

    /** Waits (up to 5 s, main looper idled) until [condition] holds. */
    private fun eventually(condition: () -> Boolean) {
        // The deadline is five seconds of wall time; on a timeout, the assert message lists every
        // event recorded so far.
        val until = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out; events: $events", System.currentTimeMillis() < until)
            Thread.sleep(20)
            // Idling the main looper after each pause runs any callbacks posted to the main thread
            // before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun agentMessagesTypingAndTheEndReachTheListenersAndTheHistory() = runBlocking {
        val chat = start()
        // createConversation answers a pair; `first` is the conversation.
        val id = chat.createConversation(listOf("Where is my order?")).dataOrNull!!.first.id
        eventually { "preview $id Where is my order?" in events }
        // Creating a conversation yields exactly these three events, in this order, and nothing
        // else.
        assertEquals(listOf("created $id", "received $id Where is my order?", "preview $id Where is my order?"), events)

        // A malformed message is logged by its converter and skipped; the agent's next one (written earlier) arrives.
        agentPublishes(channel("ext-convo", id), """{"data": {"type": "chat_message", "id": "x", "attributes": 0.5}}""")
        // createdAt 1000 lies well before the customer's message, which was created at the current
        // time; this later sets the history order.
        agentSays(id, "agent-1-a", "On its way", createdAt = 1000)
        // After the agent's message the unread count comes back as 0; this is the last of the four
        // events that follow.
        eventually { "unread $id 0" in events }
        assertTrue(ShadowLog.getLogsForTag("Dranebex").any { it.msg.startsWith("Exception while converting") })
        // drop(3) skips the three creation events. The agent's first message is preceded by its
        // join, then produces the message, the preview and the count.
        assertEquals(listOf("joined Ana", "received On its way", "preview On its way", "unread 0"),
            events.drop(3).map { it.replace(" $id", "") })
        // Received agent messages are marked delivered.
        val undelivered = KusServiceLocator.providePubnubApi().fetchMessagesWithoutDeliveryAction(channel("ext-convo", id))
        assertEquals(emptyList<Any>(), undelivered?.second)

        // Agent typing reaches the listeners; the customer's reaches the agent only.
        val agentGot = CopyOnWriteArrayList<String>()
        // Collects the payload of every signal the agent receives, which is how the customer's
        // typing status is observed.
        agent.addListener(object : SubscribeCallback() {
            override fun status(pubnub: PubNub, pnStatus: PNStatus) = Unit
            override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
                agentGot += pnSignalResult.message.asString
            }
        })
        agent.subscribe(channels = listOf(channel("shrd-convo", id)))
        // The agent's typing signal on the shared channel must come through as the listener's
        // typing event with status USER_TYPING_STARTED.
        agent.signal(channel("shrd-convo", id), "USER_TYPING_STARTED").async { _, _ -> }
        assertTrue(chat.sendTypingStatus(id, KusTypingStatus.CUST_TYPING_STARTED) is KusResult.Success)
        eventually { "typing $id USER_TYPING_STARTED" in events && "CUST_TYPING_STARTED" in agentGot }

        // Ending publishes the ending and the satisfaction form.
        assertTrue(chat.endConversation(id) is KusResult.Success)
        // Both the end of the conversation and the satisfaction form, carrying DATA's rating
        // prompt, must reach the listener.
        eventually { "ended $id" in events && "satisfaction $id How did we do?" in events }

        // History: by time (the agent's message was written first), the satisfaction last.
        val history = chat.fetchChatMessages(id, 0, 100).dataOrNull!!
        // The agent's message (createdAt 1000) comes before the customer's, although the
        // customer's was sent first.
        assertEquals(listOf("On its way", "Where is my order?"), history.mapNotNull { (it as? KusChatMessage)?.body })
        assertTrue(history.last() is KusSatisfaction)

        // A merge event on the customer's meta channel names both conversations.
        val other = chat.createConversation(listOf("Also")).dataOrNull!!.first.id
        // The customer meta channel has no conversation suffix; the source conversation is
        // reported as merged into the target one.
        agentPublishes(channel("ext-meta-cust"), """{"eventType": "conversation_merged",
            "data": {"sourceConversationId": "$id", "targetConversationId": "$other"}}""")
        eventually { "merged $id into $other" in events }
    }

    @Test
    fun theCustomerIsPresentOnlineAgainAfterARestart() = runBlocking {
        val chat = start()
        // Read after `start()`, since the customer id comes from the tracking token that start
        // fetched.
        val customer = KusServiceLocator.provideTrackingTokenRepository().getCustomerId()
        val seen = CopyOnWriteArrayList<String>()
        agent.addListener(object : SubscribeCallback() {
            override fun status(pubnub: PubNub, pnStatus: PNStatus) = Unit
            override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
                if (pnPresenceEventResult.uuid == customer) seen += pnPresenceEventResult.event
            }
        })
        // withPresence makes the agent receive join and leave events on the shared customer
        // channel; only those for this customer's uuid are kept.
        agent.subscribe(channels = listOf(channel("shrd-cust")), withPresence = true)
        chat.sendPresenceActivity(KusPresenceEvent.ONLINE)
        // Re-initialising the provider makes the customer leave before the second ONLINE joins
        // again. The expected list is compared whole, so any extra presence event makes the wait
        // time out.
        assertTrue(chat.init() is KusResult.Success)
        chat.sendPresenceActivity(KusPresenceEvent.ONLINE)
        eventually { seen == listOf("join", "leave", "join") }
    }

    @Test
    fun unreadCountsCountAgentMessagesAfterTheLastReadReceipt() = runBlocking {
        val chat = start()
        val id = chat.createConversation(listOf("Hi")).dataOrNull!!.first.id
        // The read receipt brings the count to 0 before any agent message exists.
        assertTrue(chat.markRead(id) is KusResult.Success)
        eventually { "unread $id 0" in events }
        // Both agent messages are stamped after the read receipt, so both count: the expected
        // count is 2, in the listener and in `observeUnreadCount`.
        agentSays(id, "agent-2-a", "One", System.currentTimeMillis())
        agentSays(id, "agent-2-b", "Two", System.currentTimeMillis())
        eventually { events.last() == "unread $id 2" && chat.observeUnreadCount().value == 2 }
        // A new read receipt resets both the listener's last event and the observed value to 0.
        assertTrue(chat.markRead(id) is KusResult.Success)
        eventually { events.last() == "unread $id 0" && chat.observeUnreadCount().value == 0 }
        // One event after another, in the order they arrived.
        assertEquals(
            listOf("created", "received Hi", "preview Hi", "joined Ana", "received One", "preview One", "received Two",
                "preview Two"),
            events.filter { !it.startsWith("unread") }.map { it.replace(" $id", "") })
    }

    @Test
    fun aStartMarksNewAgentMessagesDeliveredInChunks() = runBlocking {
        // The backend hands out the seeded customer's token, so the start resumes that customer
        // and its conversation rt-conv.
        backend.handOutToken = "rt-token"
        start()
        // Drains requests until none arrives within 300 ms, keeps the delivered calls for rt-conv,
        // and splits each call's messageIds.
        val chunks = generateSequence { backend.server.takeRequest(300, TimeUnit.MILLISECONDS) }
            .filter { it.path!!.startsWith("/c/v1/chat/conversations/rt-conv/delivered") }
            .map { it.requestUrl!!.queryParameter("messageIds")!!.split(",") }.toList()
        // Of the 14 seeded messages, i = 6 and 13 are the customer's (i % 7 == 6), leaving 12
        // agent messages; they are sent in a chunk of 10, then a chunk of 2.
        assertEquals(listOf(10, 2), chunks.map { it.size })
        val messages = backend.conversation("rt-conv")!!.messages
        // The chunks together hold exactly the agent messages' ids, in seeded order.
        assertEquals(messages.filter { it.direction == "out" }.map { it.id }, chunks.flatten())
        assertEquals(12, messages.count { it.delivered })
        val left = KusServiceLocator.providePubnubApi().fetchMessagesWithoutDeliveryAction(channel("ext-convo", "rt-conv"))
        // After the start, no message on rt-conv's channel is left without a delivery action.
        assertEquals("rt-conv" to emptyList<Any>(), left)
    }

    private companion object {
        /**
         * Every seventh message (i % 7 == 6) is an incoming customer message, and the rest come
         * from agent-1; createdAt 1000 + i keeps them in index order.
         */
        fun seeded(i: Int) = if (i % 7 == 6) """{"body": "Thanks $i", "direction": "in", "createdAt": ${1000 + i}}"""
        else """{"body": "Update $i", "direction": "out", "sentById": "agent-1", "createdAt": ${1000 + i}}"""

        /**
         * Seeds org rt with a shared key set, the agent Ana, a satisfaction form and a customer
         * holding token rt-token, whose conversation rt-conv has 14 messages.
         */
        val DATA = """{"org": "rt", "brand": "brand-1",
            "chatSettings": {"widgetType": "CHAT_ONLY", "teamName": "Rt", "enabled": true, "closableChat": true,
              "singleSessionChat": false, "noHistory": false, "showBrandingIdentifier": false,
              "showTypingIndicatorCustomerWeb": true, "showTypingIndicatorWeb": true,
              "sharedPubNubKeySet": {"publishKey": "p", "subscribeKey": "s"}},
            "users": {"agent-1": {"displayName": "Ana"}},
            "satisfaction": {"ratingPrompt": "How did we do?", "question": {"id": "q-1", "prompt": "Why?"}},
            "customers": [{"id": "rt-cust", "token": "rt-token", "conversations": [{"id": "rt-conv",
              "messages": [${(0 until 14).joinToString { seeded(it) }}]}]}]}"""
    }
}
