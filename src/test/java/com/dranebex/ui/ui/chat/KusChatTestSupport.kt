package com.dranebex.ui.ui.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.backend.KusBackend
import com.dranebex.core.DranebexCore
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.ui.Dranebex.Companion.KEY_WIDGET_TYPE
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.destination
import com.dranebex.ui.launchMain
import com.dranebex.ui.startUi
import com.dranebex.ui.waitFor
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts a backend on the default data file changed by [edit], and the UI against it as the seeded
 * customer (under an id of its own); waits until the chat is started.
 */
fun startChat(edit: (JsonObject) -> Unit = {}): KusBackend {
    // The edit is applied to the parsed default data before the backend starts on it.
    val data = JsonParser.parseString(File(KusBackend.DATA_FILE).readText()).asJsonObject.also(edit)
    // A customer of its own: the PubNub replacement keeps each customer's channels for the whole run.
    val customer = data.getAsJsonArray("customers")[0].asJsonObject
    customer.addProperty("id", "customer-${UUID.randomUUID()}")
    val backend = KusBackend.start(data.toString())
    // The backend hands the seeded customer's token to the UI, so the UI runs as that customer.
    backend.handOutToken = customer["token"].asString
    startUi(backend)
    // Waits for the core to finish starting, so no test races its startup.
    runBlocking { DranebexCore.started!!.join() }
    return backend
}

/** The chat settings of a data file. */
val JsonObject.settings: JsonObject get() = getAsJsonObject("chatSettings")

/** The seeded conversation [id] of a data file. */
fun JsonObject.conversation(id: String): JsonObject = getAsJsonArray("customers")[0].asJsonObject
    .getAsJsonArray("conversations").map { it.asJsonObject }.first { it["id"].asString == id }

/** The seeded customer's conversations, oldest first. */
val KusBackend.conversations get() = conversations(customer(handOutToken!!)!!.id)

/** Adds the message [json] to the seeded conversation [id] of a data file. */
fun JsonObject.addMessage(id: String, json: String) = conversation(id).getAsJsonArray("messages").add(JsonParser.parseString(json))

/** Sets the assistant's reply to [key] in a data file. */
fun JsonObject.reply(key: String, json: String) = getAsJsonObject("assistants").getAsJsonObject("assistant-1")
    .getAsJsonObject("replies").add(key, JsonParser.parseString(json))

/** The navigation host KusMainActivity shows. */
val KusMainActivity.navHost: NavHostFragment get() = supportFragmentManager.primaryNavigationFragment as NavHostFragment

/** The chat screen opened from KusMainActivity (through the chat graph's list destination). */
internal class KusChatScreen(conversationId: String?, defaultMessage: String? = null) {
    val activity: KusMainActivity = launchMain(KEY_WIDGET_TYPE to "CHAT_ONLY").get()
    val nav get() = activity.navHost.navController

    init {
        // Goes through the action from the list destination; the assertion makes sure later
        // getters find a KusChatFragment.
        nav.navigate(R.id.action_open_conversation, KusChatFragmentArgs(conversationId, defaultMessage).toBundle())
        assertTrue(waitFor { activity.destination == R.id.kus_chat_screen_dest })
    }

    /**
     * last(): the newest chat fragment when more than one is held by the fragment manager.
     */
    val fragment get() = activity.navHost.childFragmentManager.fragments.filterIsInstance<KusChatFragment>().last()
    /**
     * Keyed to the fragment as owner, so this is the same model instance the fragment uses.
     */
    internal val viewModel get() = ViewModelProvider(fragment)[KusChatViewModel::class.java]
    fun <V : View> view(id: Int): V = fragment.requireView().findViewById(id)!!
    val list get() = view<RecyclerView>(R.id.rv_chat)

    /** What the list holds. */
    val items: List<Any> get() = (list.adapter as KusAdapter).currentList

    /** The texts shown in the list's rows, row by row (none while the screen is away). */
    fun rows(): List<String> {
        // Unlike list, this returns empty instead of failing when no chat fragment or view is
        // there.
        val list = activity.navHost.childFragmentManager.fragments.lastOrNull { it is KusChatFragment }?.view
            ?.findViewById<RecyclerView>(R.id.rv_chat) ?: return emptyList()
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
    }

    /** Waits until some row shows [text] (true), failing with what the list shows if none does. */
    fun waitForRow(text: String, seconds: Int = 10): Boolean {
        // The failure message shows the rows and the back stack arguments, to tell a wrong screen
        // from a missing row.
        if (!waitFor(seconds) { rows().any { text in it } }) fail("no \"$text\" in ${rows()} at ${nav.currentBackStackEntry?.arguments}")
        return true
    }

    /** Types [text] into the input and sends it. */
    fun send(text: String) {
        view<EditText>(R.id.kus_input).setText(text)
        view<View>(R.id.kus_send).performClick()
    }

    /** Clicks the view showing [text] inside the row showing it. */
    fun click(text: String) = clickIn(row(text), text)

    /** The row showing [text]. */
    fun row(text: String): View = (0 until list.childCount).map { list.getChildAt(it) }.first { v -> texts(v).any { text in it } }
}

/** Clicks the view inside [view] whose text is (or starts with) [text]. */
fun clickIn(view: View, text: String): Boolean = when {
    // startsWith, so a label with more text after it still matches; any stops at the first view
    // clicked.
    view is TextView && view.text.startsWith(text) -> view.performClick()
    view is ViewGroup -> (0 until view.childCount).any { clickIn(view.getChildAt(it), text) }
    else -> false
}

/** The texts shown in [view] and its children. */
fun texts(view: View): List<String> = when {
    // A hidden view contributes nothing, and neither do its children.
    !view.isShown -> emptyList()
    // Blank texts are dropped, so empty labels don't add " | " parts.
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** An agent on the PubNub replacement, speaking in the seeded customer's conversations. */
class KusAgent(private val backend: KusBackend) {
    /**
     * uuid "agent-1" is the same sentById the seeded messages carry.
     */
    private val pubnub = PubNub(PNConfiguration().apply { uuid = "agent-1" })
    /**
     * e.g. "shrd-convo-<org>.cust-<customerId>.convo-seed-open"; the customer id comes from the
     * app's tracking token repository, so the UI must have started first.
     */
    private fun channel(kind: String, conversationId: String) =
        "$kind-convo-${backend.org}.cust-${KusServiceLocator.provideTrackingTokenRepository().getCustomerId()}.convo-$conversationId"

    /** Says [body] in [conversationId]. */
    fun says(conversationId: String, id: String, body: String) = pubnub.publish(channel("ext", conversationId), JsonParser.parseString(
        """{"data": {"type": "chat_message", "id": "$id", "attributes": {"body": "$body", "direction": "out",
        "sentById": "agent-1", "createdAt": ${System.currentTimeMillis()}}}}""")).async { _, _ -> }

    /** Announces that [source] was merged into [target]. */
    fun merges(source: String, target: String) = pubnub.publish(
        "ext-meta-cust-${backend.org}.cust-${KusServiceLocator.provideTrackingTokenRepository().getCustomerId()}",
        JsonParser.parseString("""{"eventType": "conversation_merged", "data": {"sourceConversationId": "$source",
        "targetConversationId": "$target"}}""")).async { _, _ -> }

    /** The customer's typing signals in [conversationId] the agent receives from now on. */
    fun customerTyping(conversationId: String): List<String> = CopyOnWriteArrayList<String>().also { got ->
        pubnub.addListener(object : SubscribeCallback() {
            // Connection status is ignored; only signals are collected.
            override fun status(pubnub: PubNub, pnStatus: PNStatus) = Unit
            // Signals arrive on PubNub's thread while the test reads the list, hence the
            // CopyOnWriteArrayList.
            override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) { got += pnSignalResult.message.asString }
        })
        // Only the typing channel of conversationId is subscribed.
        pubnub.subscribe(channels = listOf(channel("shrd", conversationId)))
    }

    /** Signals the agent's typing [status] in [conversationId]. */
    fun typing(conversationId: String, status: KusTypingStatus) =
        pubnub.signal(channel("shrd", conversationId), status.name).async { _, _ -> }
}

/** Serves [file] for any Uri, as a picker's content provider serves the picked file. */
class KusPickedFileProvider : ContentProvider() {
    /**
     * Nothing to set up; file is read on each call.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file.name)) }
    /**
     * Every Uri reports image/png, whatever file holds.
     */
    override fun getType(uri: Uri) = "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * Must be set before the provider is queried or opened, or access throws
         * UninitializedPropertyAccessException.
         */
        lateinit var file: File
    }
}
