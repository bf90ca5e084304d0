// A small working replacement of the chat service's REST backend, which cannot be reached here.
// An OkHttp MockWebServer whose dispatcher answers exactly the endpoints the SDK's Retrofit
// interfaces declare (KusClientChatApi, KusPubnubDranebexApi) and the tracking-token call of its
// interceptor, in the JSON:API documents the SDK's Moshi adapters read. Chat settings, schedules,
// users, assistants, the satisfaction form and the knowledge base come from a data file (default:
// data.json next to this file); customers, conversations, messages, attachments (with an upload
// target that serves the bytes back), satisfaction and delivered marks are kept in memory.
// Like the real service it publishes to the PubNub replacement (stubs/com/pubnub): a conversation's
// channels "ext-", "shrd-" and "ext-meta-" + "convo-<org>.cust-<customer>.convo-<id>" join the group
// "ext-convo-group-<org>.cust-<customer>"; each message is published on the "ext-" channel as its
// chat_message document; an ending publishes the chat_session document with "eventType":
// "conversation_ended" on "ext-meta-cust-<org>.cust-<customer>" and the satisfaction_response
// document with "eventType": "satisfaction" on the "ext-" channel. The seeded history's read marks
// are published as {"eventType": "read"} on the "ext-meta-" channel; later ones are the SDK's own.
package com.dranebex.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * A running backend. Give the SDK [url] as its host domain and [apiKey] as its API key; [server]'s
 * `takeRequest()` gives the requests received, in order. Requests are served on the server's
 * threads; the state is changed under one lock.
 */
class KusBackend private constructor(private val data: JsonObject) {
    /** The server. */
    val server = MockWebServer()

    /** The org of the data file, as the API key and the real-time channel names carry it. */
    val org: String = data.str("org") ?: "demo"

    /** The API key to send: JWT-shaped, its payload `{"org": org}`. */
    val apiKey = listOf("""{"alg":"none"}""", """{"org":"$org"}""").joinToString(".") {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray())
    } + ".sig"

    /** The base URL, "http://localhost:PORT/". */
    val url: String get() = server.url("/").toString()

    /**
     * When set, a tracking-token request that brings no known token gets this customer's token
     * (e.g. a seeded customer's) instead of a new customer.
     */
    @Volatile
    var handOutToken: String? = null

    private val lock = Any()
    private val customers = LinkedHashMap<String, Customer>()
    private val conversations = LinkedHashMap<String, Conversation>()
    private val attachments = HashMap<String, Attachment>()
    private val satisfactions = HashMap<String, Satisfaction>()
    private val pubnub = PubNub(PNConfiguration().apply { uuid = "dranebex-backend" })
    /** Real-time calls queued under the lock, made by [flush] outside it (listeners may call back). */
    private val outbox = mutableListOf<() -> Unit>()

    /** A customer and the tracking token that names it. */
    class Customer(val id: String, val token: String)

    /** A conversation of a customer, with its messages and marks. */
    class Conversation internal constructor(val id: String, val customerId: String, val brand: String?) {
        @Volatile var ended = false; internal set
        @Volatile var preview: String? = null; internal set
        @Volatile var satisfactionId: String? = null; internal set
        @Volatile internal var assistantId: String? = null
        @Volatile internal var touched = 0L
        internal val all = CopyOnWriteArrayList<Message>()
        /** Its messages, oldest first. */
        val messages: List<Message> get() = all.toList()
    }

    /** A message; [direction] is "in" (customer) or "out" (agent or assistant). */
    class Message internal constructor(
        val id: String,
        val conversationId: String,
        val body: String?,
        val direction: String,
        val createdAt: Long,
        val sentById: String? = null,
        val attachmentIds: List<String> = emptyList(),
        val payload: String? = null,
        val directionType: String? = null,
        val template: JsonElement? = null,
    ) {
        @Volatile var delivered = false; internal set
    }

    /** An attachment; [bytes] once its file is uploaded. */
    class Attachment internal constructor(
        val id: String, val customerId: String, val name: String, val contentType: String, val contentLength: Long,
    ) {
        @Volatile var bytes: ByteArray? = null; internal set
    }

    /** A satisfaction form sent when a conversation ends, and the customer's answers. */
    class Satisfaction internal constructor(val id: String, val conversationId: String, internal val form: JsonObject) {
        @Volatile var rating: Int? = null; internal set
        @Volatile var answer: JsonElement? = null; internal set
    }

    /** The customer [token] names. */
    fun customer(token: String): Customer? = synchronized(lock) { customers[token] }

    /** The conversations of customer [customerId], oldest first. */
    fun conversations(customerId: String): List<Conversation> =
        synchronized(lock) { conversations.values.filter { it.customerId == customerId } }

    fun conversation(id: String): Conversation? = synchronized(lock) { conversations[id] }

    fun attachment(id: String): Attachment? = synchronized(lock) { attachments[id] }

    fun satisfaction(id: String): Satisfaction? = synchronized(lock) { satisfactions[id] }

    /** Changes the data file's content in place (e.g. a chat setting), under the state's lock. */
    fun editData(edit: (JsonObject) -> Unit) = synchronized(lock) { edit(data) }

    /** Stops the server. */
    fun shutdown() = server.shutdown()

    private fun seed() {
        data.getAsJsonArray("customers")?.map { it.asJsonObject }?.forEach { c ->
            val customer = Customer(c.str("id")!!, c.str("token")!!).also { customers[it.token] = it }
            c.getAsJsonArray("conversations")?.map { it.asJsonObject }?.forEach { v ->
                val conversation = open(Conversation(v.str("id")!!, customer.id, data.str("brand")))
                val queued = outbox.size
                v.getAsJsonArray("messages")?.map { it.asJsonObject }?.forEachIndexed { i, m ->
                    val message = add(conversation, Message(
                        m.str("id") ?: "${conversation.id}-$i", conversation.id, m.str("body"), m.str("direction") ?: "in",
                        m["createdAt"].asLong, m.str("sentById") ?: customer.id.takeIf { m.str("direction") != "out" },
                        template = m["template"],
                    ))
                    // The customer has read up to each of its own messages.
                    if (message.direction == "in") read(conversation)
                }
                if (v["ended"]?.asBoolean == true) end(conversation, v["rating"]?.asInt)
                // A backend started again in the same process finds the seeded history stored.
                var stored = false
                pubnub.history(channel(conversation, "ext"), 1).async { r, _ -> stored = !r?.messages.isNullOrEmpty() }
                if (stored) while (outbox.size > queued) outbox.removeAt(outbox.size - 1)
            }
        }
    }

    private fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (e: Fail) {
        json(obj("errors" to listOf(obj("status" to e.code.toString()))), e.code)
    } catch (e: Exception) {
        json(obj("errors" to listOf(obj("status" to "400", "detail" to e.toString()))), 400)
    } finally {
        flush()
    }

    private fun flush() = synchronized(lock) { outbox.toList().also { outbox.clear() } }.forEach { it() }

    private fun publish(channel: String, message: JsonObject) {
        outbox += { pubnub.publish(channel, message, true).async { _, _ -> } }
    }

    private fun channel(conversation: Conversation, kind: String) =
        "$kind-convo-$org.cust-${conversation.customerId}.convo-${conversation.id}"

    /** Keeps [conversation] and adds its channels to its customer's channel group. */
    private fun open(conversation: Conversation): Conversation {
        conversations[conversation.id] = conversation
        val channels = listOf("ext", "shrd", "ext-meta").map { channel(conversation, it) }
        val group = "ext-convo-group-$org.cust-${conversation.customerId}"
        outbox += { pubnub.addChannelsToChannelGroup(channels, group).async { _, _ -> } }
        return conversation
    }

    private fun read(conversation: Conversation) = publish(channel(conversation, "ext-meta"), obj("eventType" to "read"))

    private class Fail(val code: Int) : Exception()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments.filter { it.isNotEmpty() }
        val call = request.method + " /" + path.joinToString("/")
        if (call.startsWith("GET /upload/")) return file(path[1])
        if (request.getHeader(API_KEY) != apiKey) throw Fail(401)
        if (call.startsWith("POST /upload/")) return upload(path[1], request)
        val token = request.getHeader(TOKEN).orEmpty()
        if (call == "GET /c/v1/tracking/tokens/current") return json(trackingToken(token))
        val customer = customer(token) ?: throw Fail(401)
        val body = request.body.clone().readUtf8().takeIf { it.isNotBlank() }
            ?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val query = { name: String -> request.requestUrl!!.queryParameter(name) }
        fun match(pattern: String) =
            Regex(pattern.replace("{}", "([^/]+)")).matchEntire(call)?.groupValues?.drop(1)
        synchronized(lock) {
            match("GET /c/v1/chat/settings")?.let {
                val kb = data.obj("kb")?.str("id")?.let { "kb" to it }
                return json(doc(entry("chat_settings", "settings-$org", data.obj("chatSettings")!!,
                    "kb" to kb, "brand" to data.str("brand")?.let { "brand" to it })))
            }
            match("GET /c/v1/schedules/{}")?.let { (id) ->
                val schedule = data.obj("schedules")?.obj(id) ?: throw Fail(404)
                val holidays = schedule.getAsJsonArray("holidays")?.mapIndexed { i, h -> entry("holiday", "$id-$i", h) }
                return json(doc(entry("schedules", id, obj("timezone" to schedule["timezone"], "hours" to schedule["hours"])), holidays))
            }
            match("GET /c/v1/users/{}")?.let { (id) -> return json(doc(user(id) ?: throw Fail(404))) }
            match("GET /c/v1/chat/conversations")?.let {
                return json(obj("data" to conversations(customer.id).sortedByDescending { it.touched }.map { entry(it) }))
            }
            match("POST /c/v1/chat/conversations")?.let {
                val conversation = open(Conversation(next("conv"), customer.id, body.str("brand") ?: data.str("brand")))
                conversation.touched = System.currentTimeMillis()
                return json(doc(entry(conversation)))
            }
            match("GET /c/v1/chat/conversations/{}")?.let { (id) -> return json(doc(entry(own(customer, id)))) }
            match("POST /c/v1/chat/conversations/{}/end")?.let { (id) ->
                return json(doc(entry(own(customer, id).also { end(it, null) })))
            }
            match("POST /c/v1/chat/conversations/{}/delivered")?.let { (id) ->
                val ids = query("messageIds").orEmpty().split(",").toSet()
                own(customer, id).all.filter { it.id in ids }.forEach { it.delivered = true }
                return empty()
            }
            match("POST /c/v1/chat/messages")?.let {
                val conversation = own(customer, body.str("conversationId") ?: throw Fail(400))
                val attachmentIds = body.getAsJsonArray("attachmentIds")?.map { it.asString }.orEmpty()
                if (body.str("body").isNullOrBlank() && attachmentIds.isEmpty()) throw Fail(400)
                if (attachmentIds.any { attachments[it]?.customerId != customer.id }) throw Fail(400)
                val message = Message(next("msg"), conversation.id, body.str("body"), "in", System.currentTimeMillis(),
                    customer.id, attachmentIds, body.str("payload"))
                return json(doc(entry(add(conversation, message))))
            }
            match("POST /c/v1/chat/attachments")?.let {
                val attachment = Attachment(next("att"), customer.id, body.str("name")!!,
                    body.str("contentType") ?: "application/octet-stream", body["contentLength"]?.asLong ?: 0)
                attachments[attachment.id] = attachment
                val upload = obj("url" to link(attachment), "fields" to obj(
                    "key" to "attachments/${attachment.id}/${attachment.name}", "Content-Type" to attachment.contentType))
                return json(doc(entry(attachment)).apply { add("meta", obj("upload" to upload)) })
            }
            match("GET /c/v1/chat/messages/{}/attachments/{}")?.let { (messageId, id) ->
                val attachment = attachments[id]?.takeIf { it.customerId == customer.id } ?: throw Fail(404)
                conversations(customer.id).flatMap { it.all }.find { it.id == messageId && id in it.attachmentIds }
                    ?: throw Fail(404)
                return json(doc(entry(attachment)))
            }
            match("POST /c/v1/chat/satisfaction/{}/response")?.let { (id) ->
                val satisfaction = satisfactions[id] ?: throw Fail(404)
                own(customer, satisfaction.conversationId)
                body["rating"]?.let { satisfaction.rating = it.asInt }
                body["answer"]?.let { satisfaction.answer = if (it.isJsonPrimitive) obj("answer" to it) else it }
                return json(doc(entry(satisfaction)))
            }
            match("POST /c/v1/chat/assistants/init")?.let {
                val id = body.str("assistantId") ?: throw Fail(400)
                val assistant = data.obj("assistants")?.obj(id) ?: throw Fail(404)
                return json(doc(entry("assistant", id, obj("dialog" to assistant["dialog"], "node" to assistant["node"],
                    "initialMessages" to assistant["initialMessages"]))))
            }
            match("POST /c/v1/chat/assistants/messages")?.let {
                val conversation = own(customer, body.str("session") ?: throw Fail(400))
                body.str("assistant")?.let { conversation.assistantId = it }
                val now = System.currentTimeMillis()
                val initial = body.getAsJsonArray("initialMessages")?.takeIf { conversation.all.isEmpty() }?.map { it.asJsonObject }
                initial?.forEachIndexed { i, m ->
                    add(conversation, Message(next("msg"), conversation.id, m.str("body"), "out", now - initial.size + i,
                        directionType = "initial-out", template = m["template"]))
                }
                val message = add(conversation, Message(next("msg"), conversation.id, body.str("body"), "in", now,
                    customer.id, payload = body.str("payload")))
                val assistant = conversation.assistantId ?: data.obj("chatSettings")?.str("activeAssistant")
                val reply = assistant?.let { data.obj("assistants")?.obj(it)?.obj("replies") }
                    ?.let { it.obj(message.payload ?: "") ?: it.obj(message.body ?: "") }
                reply?.let {
                    add(conversation, Message(next("msg"), conversation.id, it.str("body"), "out", now + 1,
                        template = it["template"]))
                }
                return json(doc(entry(message)))
            }
            match("GET /c/v1/kb/articles/search")?.let {
                val term = query("term").orEmpty().lowercase()
                val size = query("pageSize")?.toIntOrNull() ?: 20
                val page = (query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
                val found = kbArticles().filter { a ->
                    a.value.str("published") != "false" &&
                        listOf("title", "body").any { a.value.str(it).orEmpty().lowercase().contains(term) }
                }.keys.drop((page - 1) * size).take(size)
                return json(obj("data" to found.map { article(it)!! }))
            }
            match("GET /c/v1/kb/articles/{}")?.let { (id) -> return json(doc(article(id) ?: throw Fail(404))) }
            match("GET /c/v1/kb/categories/{}")?.let { (name) ->
                val id = if (name == "root") data.obj("kb")?.str("root") ?: throw Fail(404) else name
                val category = category(id) ?: throw Fail(404)
                val attributes = category["attributes"].asJsonObject
                val included = attributes.getAsJsonArray("categoryPositions")?.mapNotNull { category(it.asString) }.orEmpty() +
                    attributes.getAsJsonArray("positions")?.mapNotNull { article(it.asString) }.orEmpty()
                return json(doc(category, included))
            }
            match("POST /c/v1/pubnub/auth")?.let { return empty() }
        }
        throw Fail(404)
    }

    private fun trackingToken(sent: String): JsonObject = synchronized(lock) {
        val customer = customers[sent] ?: handOutToken?.let { customers[it] }
            ?: Customer(next("cust"), "tt-" + UUID.randomUUID()).also { customers[it.token] = it }
        doc(entry("tracking_token", "tt-${customer.id}", obj("token" to customer.token),
            "customer" to ("customer" to customer.id)))
    }

    private fun own(customer: Customer, conversationId: String) =
        conversations[conversationId]?.takeIf { it.customerId == customer.id } ?: throw Fail(404)

    private fun add(conversation: Conversation, message: Message): Message {
        conversation.all += message
        conversation.touched = maxOf(conversation.touched, message.createdAt)
        message.body?.takeIf { it.isNotBlank() }?.let { conversation.preview = it }
        publish(channel(conversation, "ext"), doc(entry(message)))
        return message
    }

    /** Ends [conversation] and sends it the data file's satisfaction form (once), rated [rating] if given. */
    private fun end(conversation: Conversation, rating: Int?) {
        if (conversation.ended) return
        conversation.ended = true
        val customerMeta = "ext-meta-cust-$org.cust-${conversation.customerId}"
        publish(customerMeta, doc(entry(conversation)).apply { addProperty("eventType", "conversation_ended") })
        val form = data.obj("satisfaction") ?: return
        val satisfaction = Satisfaction("csat-${conversation.id}", conversation.id, form.deepCopy()).also { it.rating = rating }
        satisfactions[satisfaction.id] = satisfaction
        conversation.satisfactionId = satisfaction.id
        publish(channel(conversation, "ext"), doc(entry(satisfaction)).apply { addProperty("eventType", "satisfaction") })
    }

    private fun upload(id: String, request: RecordedRequest): MockResponse {
        val attachment = attachment(id) ?: throw Fail(404)
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: request.body.clone().readUtf8Line()?.removePrefix("--") ?: throw Fail(400)
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"].orEmpty().contains("name=\"file\"")) {
                    attachment.bytes = part.body.readByteArray()
                    return empty()
                }
            }
        }
        throw Fail(400)
    }

    private fun file(id: String): MockResponse {
        val attachment = attachment(id) ?: throw Fail(404)
        val bytes = attachment.bytes ?: throw Fail(404)
        return MockResponse().setHeader("Content-Type", attachment.contentType).setBody(Buffer().write(bytes))
    }

    private fun link(attachment: Attachment) = server.url("/upload/${attachment.id}").toString()

    private fun user(id: String) = data.obj("users")?.obj(id)?.let { entry("user", id, it) }

    private fun kbArticles() = data.obj("kb")?.obj("articles")?.entrySet()?.associate { it.key to it.value.asJsonObject }.orEmpty()

    private fun article(id: String) = kbArticles()[id]?.let {
        entry("article", id, obj("articleId" to id, "knowledgeBaseId" to data.obj("kb")?.str("id"), "published" to true).apply {
            it.entrySet().forEach { (k, v) -> add(k, v) }
        })
    }

    private fun category(id: String) = data.obj("kb")?.obj("categories")?.obj(id)?.let {
        entry("category", id, obj("disabled" to false, "deleted" to false, "published" to true).apply {
            it.entrySet().forEach { (k, v) -> add(k, v) }
        })
    }

    private fun entry(conversation: Conversation) = with(conversation) {
        val users = all.filter { it.direction == "out" }.mapNotNull { it.sentById }.distinct().mapNotNull { user(it) }
        entry("chat_session", id, obj(
            "preview" to preview, "ended" to ended, "users" to users.map { obj("data" to it) },
            "channelInfo" to obj("data" to obj("channels" to listOf(
                obj("type" to "conversation", "name" to channel(this, "ext")),
                obj("type" to "shared-conversation", "name" to channel(this, "shrd")),
            ))),
        ), "brand" to brand?.let { "brand" to it })
    }

    private fun entry(message: Message) = with(message) {
        entry("chat_message", id, obj(
            "body" to body, "createdAt" to createdAt, "direction" to direction, "directionType" to directionType,
            "sentById" to sentById, "attachmentIds" to attachmentIds, "payload" to payload, "template" to template,
        ), "conversation" to ("chat_session" to conversationId))
    }

    private fun entry(attachment: Attachment) = with(attachment) {
        entry("attachment", id, obj("name" to name, "contentType" to contentType, "contentLength" to contentLength,
            "link" to link(this)))
    }

    private fun entry(satisfaction: Satisfaction) = with(satisfaction) {
        entry("satisfaction_response", id, form.deepCopy().apply {
            rating?.let { addProperty("rating", it) }
            answer?.let { add("answer", it) }
        }, "conversation" to ("chat_session" to conversationId))
    }

    private fun entry(type: String, id: String, attributes: JsonElement, vararg relationships: Pair<String, Pair<String, String>?>) =
        obj("type" to type, "id" to id, "attributes" to attributes, "relationships" to relationships
            .mapNotNull { (name, to) -> to?.let { name to obj("data" to obj("type" to it.first, "id" to it.second)) } }
            .takeIf { it.isNotEmpty() }?.let { obj(*it.toTypedArray()) })

    private fun doc(data: JsonElement, included: List<JsonElement>? = null) = obj("data" to data, "included" to included)

    /** No content, as 200 with an empty body: Retrofit 2.9 fails a suspend call returning Unit on a 204. */
    private fun empty() = MockResponse().setBody("")

    private fun json(document: JsonObject, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(document))

    companion object {
        /** The default data file, relative to the project's root. */
        const val DATA_FILE = "stubs/com/dranebex/backend/data.json"
        private const val API_KEY = "x-dranebex-api-key"
        private const val TOKEN = "x-dranebex-tracking-token"
        private val gson = Gson()
        private val ids = AtomicLong(100)

        /** Ids unique in the process, so backends started one after another never share channels. */
        private fun next(prefix: String) = prefix + ids.incrementAndGet()

        /** Starts a backend on the data file [dataFile]. */
        fun start(dataFile: File = File(DATA_FILE)): KusBackend = start(dataFile.readText())

        /** Starts a backend on the data file's content [json]. */
        fun start(json: String): KusBackend = KusBackend(JsonParser.parseString(json).asJsonObject).apply {
            seed()
            flush()
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = this@apply.dispatch(request)
            }
            server.start()
        }

        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
            pairs.forEach { (k, v) -> if (v != null) add(k, v as? JsonElement ?: gson.toJsonTree(v)) }
        }

        private fun JsonObject.obj(name: String) = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

        private fun JsonObject.str(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    }
}
