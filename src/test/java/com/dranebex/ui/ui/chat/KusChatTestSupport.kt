package com.dranebex.ui.ui.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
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
import com.dranebex.ui.host
import com.dranebex.ui.launchMain
import com.dranebex.ui.startUi
import com.dranebex.ui.waitFor
import com.google.gson.JsonParser
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** Starts the UI against [backend] as the seeded customer and waits until the chat is started. */
fun startChat(backend: KusBackend) {
    backend.handOutToken = "seed-token"
    startUi(backend)
    runBlocking { DranebexCore.started!!.join() }
}

/** The chat screen opened from KusMainActivity (through the chat graph's list destination). */
internal class KusChatScreen(conversationId: String?, defaultMessage: String? = null) {
    val activity: KusMainActivity = launchMain(KEY_WIDGET_TYPE to "CHAT_ONLY").get()
    val nav get() = activity.host!!.navController

    init {
        nav.navigate(R.id.action_open_conversation, KusChatFragmentArgs(conversationId, defaultMessage).toBundle())
        assertTrue(waitFor { activity.destination == R.id.kus_chat_screen_dest })
    }

    val fragment get() = activity.host!!.childFragmentManager.primaryNavigationFragment as KusChatFragment
    internal val viewModel get() = ViewModelProvider(fragment)[KusChatViewModel::class.java]
    fun <V : View> view(id: Int): V = fragment.requireView().findViewById(id)!!
    val list get() = view<RecyclerView>(R.id.rv_chat)

    /** What the list holds. */
    val items: List<Any> get() = (list.adapter as KusAdapter).currentList

    /** The texts shown in the list's rows, row by row. */
    fun rows(): List<String> = (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }

    /** Waits until some row shows [text]. */
    fun waitForRow(text: String, seconds: Int = 10): Boolean = waitFor(seconds) { rows().any { text in it } }

    /** The row showing [text]. */
    fun row(text: String): View = (0 until list.childCount).map { list.getChildAt(it) }.first { v -> texts(v).any { text in it } }
}

/** The texts shown in [view] and its children. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** An agent on the PubNub replacement, speaking in the seeded customer's conversations. */
class KusAgent(private val backend: KusBackend) {
    private val pubnub = PubNub(PNConfiguration().apply { uuid = "agent-1" })
    private fun channel(kind: String, conversationId: String) =
        "$kind-${backend.org}.cust-${KusServiceLocator.provideTrackingTokenRepository().getCustomerId()}.convo-$conversationId"

    /** Says [body] in [conversationId]. */
    fun says(conversationId: String, id: String, body: String) = pubnub.publish(channel("ext", conversationId), JsonParser.parseString(
        """{"data": {"type": "chat_message", "id": "$id", "attributes": {"body": "$body", "direction": "out",
        "sentById": "agent-1", "createdAt": ${System.currentTimeMillis()}}}}""")).async { _, _ -> }

    /** Signals the agent's typing [status] in [conversationId]. */
    fun typing(conversationId: String, status: KusTypingStatus) =
        pubnub.signal(channel("shrd", conversationId), status.name).async { _, _ -> }
}
