/*
 * Calls the chat provider's services the way the UI does, after DranebexCore init against a
 * KusBackend seeded from DATA. `start()` initialises the core, optionally with other options or
 * another API key, and returns its chat provider. `received()` then drains what the backend has
 * recorded, so tests can check headers, paths and bodies. Tests cover tracking tokens and 401
 * handling, the conversation lifecycle, attachment upload, assistant messages and log levels.
 */
package com.dranebex.core.providers

import com.dranebex.backend.KusBackend
import com.dranebex.core.DranebexCore
import com.dranebex.core.DranebexCoreOptions
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.utils.log.KusLogOptions
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

/**
 * The core's services as the UI reaches them: DranebexCore init against the backend replacement,
 * then the providers' calls.
 */
@RunWith(RobolectricTestRunner::class)
class KusProvidersTest {
    /**
     * Each test instance gets its own backend, so recorded requests and stored data never carry
     * over between tests.
     */
    private val backend = KusBackend.start(DATA)

    @After
    fun stop() = backend.shutdown()

    /**
     * Initialises the core against the backend, with the options [options] adds, and answers its
     * chat provider.
     */
    private fun start(
        apiKey: String = backend.apiKey,
        options: DranebexCoreOptions.Builder.() -> Unit = {},
    ): KusChatProvider {
        // The host domain and the errors-only log level are set first; the `options` lambda runs
        // afterwards and can override them.
        val built = DranebexCoreOptions.Builder().setHostDomain(backend.url)
            .setLogLevel(KusLogOptions.KusLogOptionErrors).apply(options).build()
        // Init must report Success. A wrong API key still gets this far; the refusal only appears
        // on the first call.
        assertTrue(DranebexCore.init(RuntimeEnvironment.getApplication(), apiKey, built) is KusResult.Success)
        return DranebexCore.getInstance().kusChatProvider()
    }

    /** The requests the backend received so far (the core's own start included), in order. */
    private fun received(): List<RecordedRequest> =
        generateSequence { backend.server.takeRequest(300, TimeUnit.MILLISECONDS) }.toList()

    /**
     * readUtf8 consumes the body buffer, so each recorded request can be read this way only once.
     */
    private fun RecordedRequest.json(): JsonObject = JsonParser.parseString(body.readUtf8()).asJsonObject

    @Test
    fun everyRequestCarriesTheHeadersAndOneTrackingTokenUntilA401() = runBlocking {
        val chat = start()
        assertEquals("acme", DranebexCore.getOrgId())
        assertEquals("Acme Support", chat.getChatSettings().dataOrNull?.teamName)
        assertTrue(chat.getConversations() is KusResult.Success)
        val tokens = KusServiceLocator.provideTrackingTokenRepository()
        val token = tokens.token?.token
        val requests = received()
        // Exactly one token request is made, whatever the number of calls after it.
        assertEquals(1, requests.count { it.path == TOKEN_PATH })
        requests.forEach {
            assertEquals(backend.apiKey, it.getHeader("x-dranebex-api-key"))
            assertEquals("customer-android", it.getHeader("x-dranebex-client"))
            // The token request itself is exempt; every other request must carry the stored token.
            if (it.path != TOKEN_PATH) assertEquals(token, it.getHeader("x-dranebex-tracking-token"))
        }
        // The repository's customer id is that of the customer the backend holds for the token.
        assertEquals(backend.customer(token!!)?.id, tokens.getCustomerId())

        // A token the service does not know is answered 401 and forgotten; the next request
        // fetches a new one, for a new customer.
        tokens.saveTT(KusTrackingToken(token = "stale", customerId = "nobody"))
        assertEquals(401, ((chat.getConversations() as KusResult.Error).exception as HttpException).code())
        // The 401 clears the stored token, so the following call fetches a new token for a new
        // customer.
        assertNull(tokens.token)
        assertTrue(chat.getConversations() is KusResult.Success)
        assertNotEquals(token, tokens.token?.token)

        // Without the API key nothing is served, not even a token (its failed answer closed before
        // the request goes on), and without a host domain there is no init.
        tokens.clear()
        // With a wrong key, init still succeeds; the token fetch is refused, and the call fails
        // with the backend's 401.
        val refused = start(apiKey = "not-the-key").getChatSettings() as KusResult.Error
        assertEquals(401, (refused.exception as HttpException).code())
        // Options built without a host domain make init return an Error.
        val noHost = DranebexCoreOptions.Builder().build()
        assertTrue(DranebexCore.init(RuntimeEnvironment.getApplication(), backend.apiKey, noHost) is KusResult.Error)
    }

    @Test
    fun aConversationIsCreatedListedFetchedReadAndEnded() = runBlocking {
        val chat = start()
        // The pair holds the new conversation and the messages sent with it; one text gives
        // exactly one message.
        val (created, sent) = chat.createConversation(listOf("Where is my order?")).dataOrNull!!
        assertEquals("Where is my order?", sent.single().body)
        assertEquals(created.id, sent.single().conversationId)
        val listed = chat.getConversations().dataOrNull!!.single()
        // The brand id comes from DATA's "brand".
        assertEquals(created.id to "brand-1", listed.id to listed.brandId)

        // A new start keeps the customer and reads the conversation from the service.
        val fetched = start().getConversation(created.id).dataOrNull!!
        assertEquals("Where is my order?", fetched.preview)
        assertEquals(
            listOf("conversation", "shared-conversation"),
            fetched.channelInfo.data.channels?.map { it.type },
        )
        assertTrue(chat.getConversation("someone-elses") is KusResult.Error)

        // Ending answers the updated conversation, which must report itself closed.
        assertTrue(chat.endConversation(created.id).dataOrNull!!.isConversationClosed())
    }

    @Test
    fun aMessageSendsItsAttachmentAndABlankOneIsRefused() = runBlocking {
        val chat = start()
        val conversation = chat.createConversation(listOf("Hello")).dataOrNull!!.first
        val bytes = "receipt 42".toByteArray()
        // The bytes are carried in memory next to the local file URI; the size is their length,
        // 10.
        val file = KusUploadAttachment("receipt.txt", bytes.size.toLong(), "text/plain", "file:///receipt.txt", bytes)
        val sent = chat.sendMessageWithAttachments("The receipt", null, listOf(file), conversation.id).dataOrNull!!
        val attachment = sent.attachments!!.single()
        // Shown from the local file; uploaded to the target the service named; posted by id.
        assertEquals("file:///receipt.txt", attachment.link)
        assertArrayEquals(bytes, backend.attachment(attachment.id)?.bytes)
        val posted = backend.conversation(conversation.id)!!.messages
        // The last posted message refers to the attachment only by its id.
        assertEquals(listOf(attachment.id), posted.last().attachmentIds)

        // A body of blanks with no attachments is refused, and the backend's message count stays
        // the same.
        val refused = chat.sendMessageWithAttachments("  ", null, null, conversation.id)
        assertTrue(refused is KusResult.Error)
        assertEquals(posted.size, backend.conversation(conversation.id)!!.messages.size)
    }

    @Test
    fun theAssistantIsFetchedOnceAndOnlyTheFirstPostCarriesItsStart() = runBlocking {
        // The lambda sets the assistant id "bot", which matches the assistant entry in DATA.
        val chat = start { setChatAssistantId("bot") }
        val initial = chat.getInitialMessages().dataOrNull!!
        assertEquals(listOf("Hello, I am the bot."), initial.map { it.body })
        // The assistant's initial message has direction "out" in DATA and comes back as AGENT.
        assertEquals(KusChatMessageDirection.AGENT, initial.single().direction)
        val conversation = chat.createConversation(listOf("Hi")).dataOrNull!!.first
        assertEquals("Again", chat.sendMessageWithAttachments("Again", null, null, conversation.id).dataOrNull?.body)

        val requests = received()
        // The assistant's init is requested once, though both the initial messages and a later
        // post depend on it.
        assertEquals(1, requests.count { it.path == "/c/v1/chat/assistants/init" })
        // Destructuring takes the first two assistant posts and throws if there are fewer.
        val (first, second) = requests.filter { it.path == "/c/v1/chat/assistants/messages" }.map { it.json() }
        // The first post carries the assistant, its dialog d1 and node n1 from DATA, the
        // conversation id as session, the text and the single initial message.
        assertEquals(listOf("bot", "d1", "n1", conversation.id, "Hi"),
            listOf("assistant", "dialog", "node", "session", "body").map { first[it].asString })
        assertEquals(1, first.getAsJsonArray("initialMessages").size())
        assertEquals(listOf(conversation.id, "Again"), listOf("session", "body").map { second[it].asString })
        // The second post carries only the session and the body.
        listOf("assistant", "dialog", "node", "initialMessages").forEach { assertFalse(second.has(it)) }
    }

    @Test
    fun aMessageIsLoggedOnlyWhenItsLevelBitIsSet() = runBlocking {
        // A lambda, so each call reads the log again after further work.
        val logged = { ShadowLog.getLogsForTag("Dranebex").map { it.msg } }
        // At the default errors level, the failed fetch is logged as an error.
        start().getConversation("missing-1")
        assertTrue(logged().any { it.startsWith("Error while fetching conversation missing-1") })
        // At the debug level the debug line appears, but no error for missing-2, so each message
        // is logged only when its own level's bit is set.
        start { setLogLevel(KusLogOptions.KusLogOptionDebug) }.fetchChatMessages("missing-2", 0, 10)
        assertTrue(logged().contains("Fetching Chat Messages for conversation id missing-2"))
        assertFalse(logged().any { it.startsWith("Error") && it.contains("missing-2") })
    }

    private companion object {
        /**
         * The one request made without a tracking token, since it fetches one.
         */
        const val TOKEN_PATH = "/c/v1/tracking/tokens/current"

        /**
         * Seeds org acme with brand-1, chat settings, a default UTC schedule with every day 0 to
         * 1440, and the assistant "bot" with dialog d1, node n1 and one initial message.
         */
        val DATA = """
            {"org": "acme", "brand": "brand-1",
             "chatSettings": {"widgetType": "CHAT_ONLY", "teamName": "Acme Support", "enabled": true,
               "offhoursDisplay": "KUS_OFFLINE", "closableChat": true, "singleSessionChat": false,
               "noHistory": false, "showBrandingIdentifier": false, "showTypingIndicatorCustomerWeb": false,
               "showTypingIndicatorWeb": false, "sharedPubNubKeySet": {"publishKey": "p", "subscribeKey": "s"}},
             "schedules": {"default": {"timezone": "UTC", "hours": {"sunday": [[0, 1440]], "monday": [[0, 1440]],
                 "tuesday": [[0, 1440]], "wednesday": [[0, 1440]], "thursday": [[0, 1440]],
                 "friday": [[0, 1440]], "saturday": [[0, 1440]]}}},
             "assistants": {"bot": {"dialog": "d1", "node": "n1",
               "initialMessages": [{"body": "Hello, I am the bot.", "direction": "out"}]}}}
        """
    }
}
