/*
 * Exercises the chat screen end to end. Each test starts a local backend through startChat,
 * optionally editing its seed data first, opens KusChatScreen on a conversation, and checks three
 * things: the RecyclerView rows, the navigation destinations reached, and what the backend stored.
 * Real-time events come from KusAgent, which publishes on the customer's channels. Some tests swap
 * the mock server's dispatcher for one that delays or fails requests before handing them to the
 * original. start stores the backend in the field so that stop can shut it down. Loading, sending
 * and navigation all finish asynchronously, so every check waits through waitFor or waitForRow.
 */
package com.dranebex.ui.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.dranebex.backend.KusBackend
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.ui.Dranebex
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.destination
import com.dranebex.ui.launchMain
import com.dranebex.ui.startUi
import com.dranebex.ui.waitFor
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * The chat screen as a customer meets it, from KusMainActivity against the backend and PubNub
 * replacements.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class KusChatFragmentTest {
    /**
     * Stays null until start runs, so stop only shuts down a backend the test actually started.
     */
    private var backend: KusBackend? = null

    @After
    fun stop() {
        backend?.shutdown()
    }

    /**
     * The seeded conversation that is still open. Some tests also use seed-ended.
     */
    private val open = "seed-open"

    /**
     * Keeps the started backend in the field for stop, and also returns it to the test.
     */
    private fun start(edit: (JsonObject) -> Unit = {}) = startChat(edit).also { backend = it }

    /** The bodies of the requests to [path] received so far. */
    private fun KusBackend.requests(path: String): List<String> =
        generateSequence { server.takeRequest(200, TimeUnit.MILLISECONDS) }.filter { it.path!!.startsWith(path) }
            .map { it.body.readUtf8() }.toList()

    @Test
    fun anExistingConversationShowsItsHistoryInBubbles() {
        // The seeded conversation gets an agent message that mixes text with an inline markdown
        // image, so the screen splits it into several bubbles.
        start { it.addMessage(open, """{"body": "Here is the map ![map](https://maps.example/a.png) and the route.",
            "direction": "out", "sentById": "agent-1", "createdAt": 1767348100000}""") }
        val chat = KusChatScreen(open)
        // waitForRow fails the test with the shown rows if the text never appears. The assertTrue
        // only marks the wait.
        assertTrue(chat.waitForRow("and the route."))
        // The text and image parts are bubbles of their own; Ana's name and avatar follow her last.
        assertEquals(listOf("Can I change my delivery address?", "Yes, until the driver picks it up. What is the new address?",
            "Here is the map", "", "and the route. | A | Ana"), chat.rows().drop(1).dropLast(1).map { it.substringBefore(" · ") })
        // The rows above drop the list's first row, so child 4 is the fifth of them: the image
        // bubble, whose empty text shows as "". The tall screen qualifier keeps every row laid out
        // as a child.
        val image = chat.list.getChildAt(4).findViewById<ImageView>(R.id.kus_message_image)!!
        assertTrue(image.isShown)
        image.performClick()
        // Clicking the image navigates to the large image viewer, passing the image's url as the
        // imageUrl argument.
        assertTrue(waitFor { chat.activity.destination == R.id.kus_large_image_viewer_dest })
        assertEquals("https://maps.example/a.png", chat.nav.currentBackStackEntry!!.arguments!!.getString("imageUrl"))
    }

    @Test
    fun theFirstMessageCreatesTheConversationAndASecondFollows() {
        // The chat settings get a null activeAssistant before the backend starts.
        val backend = start { it.settings.add("activeAssistant", null) }
        var created: KusResult<KusConversation>? = null
        // The callback is stored under the id the screen opens with. It receives the KusResult of
        // creating the conversation, which yields the id the backend assigned.
        Dranebex.openNewConversationMap["new-1"] = { created = it }
        val chat = KusChatScreen("new-1")
        chat.send("Hello")
        assertTrue(chat.waitForRow("Hello"))
        // The cast fails the test if creation did not succeed.
        val id = (created as KusResult.Success).data.id
        chat.send("Second")
        assertTrue(chat.waitForRow("Second"))
        // Both messages are stored in the one created conversation, in sending order, so the
        // second send reused that conversation instead of creating another.
        assertEquals(listOf("Hello", "Second"), backend.conversation(id)!!.messages.map { it.body })
    }

    @Test
    fun aPickedFileIsAttachedAndSent() {
        val backend = start()
        val chat = KusChatScreen(open)
        assertTrue(chat.waitForRow("What is the new address?"))
        // The picker opens from the attach button, or once the storage permission is granted.
        chat.fragment.onRequestPermissionsResult(8101, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        chat.view<View>(R.id.kus_attach).performClick()
        val activity = shadowOf(chat.activity)
        // Intents started for a result are taken in start order. Two pickers must be started, and
        // pickers[1], the later one, is the one answered below.
        val pickers = listOf(activity.nextStartedActivityForResult, activity.nextStartedActivityForResult)
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_GET_CONTENT), pickers.map { it.intent.action })
        // A picture served by a content provider, as a picker's is; its thumbnail loads.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The provider serves this temp file for any Uri, so the file must be set before the
        // provider is queried.
        KusPickedFileProvider.file = Files.createTempDirectory("picked").toFile().resolve("receipt.png").apply { writeBytes(png) }
        Robolectric.setupContentProvider(KusPickedFileProvider::class.java, "picked")
        // The picker's result carries the content Uri. The screen then shows receipt.png, the
        // display name the provider's query returns.
        activity.receiveResult(pickers[1].intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/receipt")))
        assertEquals(listOf("receipt.png"), texts(chat.view(R.id.kus_thumbnails)))
        // The thumbnail image loads asynchronously, so the test waits for its drawable.
        assertTrue(waitFor { chat.view<ImageView>(R.id.kus_thumbnail_image).drawable != null })
        chat.view<View>(R.id.kus_send).performClick()
        // After sending, the file shows as a row with its name after a prefix symbol.
        assertTrue(chat.waitForRow("\uD83D\uDCCE receipt.png"))
        // Sending clears the picked file, which hides the thumbnail strip.
        assertFalse(chat.view<View>(R.id.kus_thumbnails).isShown)
        val sent = backend.conversation(open)!!.messages.last().attachmentIds.single()
        // The bytes the backend stored for the single attachment must match the PNG written above
        // byte for byte.
        assertTrue(png.contentEquals(backend.attachment(sent)!!.bytes!!))
    }

    @Test
    fun anAgentsTypingAndMessageArrive() {
        start()
        // The agent's channel names come from the customer id the UI's tracking token repository
        // holds, so it speaks on the same channels the screen listens to.
        val agent = KusAgent(backend!!)
        val chat = KusChatScreen(open)
        assertTrue(chat.waitForRow("What is the new address?"))
        // Typing in another of the customer's conversations does not show here.
        agent.typing("seed-ended", KusTypingStatus.USER_TYPING_STARTED)
        // waitFor(1) returns false if no typing row appears within a second, and that false is
        // what the test asserts.
        assertFalse(waitFor(1) { chat.rows().any { "Typing" in it } })
        agent.typing(open, KusTypingStatus.USER_TYPING_STARTED)
        assertTrue(chat.waitForRow("Typing"))
        // With no end signal the indicator goes away by itself.
        assertTrue(waitFor(8) { chat.rows().none { "Typing" in it } })
        agent.says(open, "agent-msg-1", "Got it, changing it now.")
        assertTrue(chat.waitForRow("Got it, changing it now."))
    }

    @Test
    fun endingTheChatThenRatingItAndAnsweringTheFollowUp() {
        val backend = start()
        val chat = KusChatScreen(open)
        assertTrue(chat.waitForRow("What is the new address?"))
        chat.view<View>(R.id.end_chat).performClick()
        assertEquals(R.id.kus_end_chat_bottom_sheet_dest, chat.activity.destination)
        // The end-chat button opens a bottom sheet. clickIn finds its confirm button by the
        // kus_end_chat text and reports whether it found one.
        assertTrue(clickIn(sheet(chat), chat.activity.getString(R.string.kus_end_chat)))
        assertTrue(chat.waitForRow("This chat has ended."))
        // Once the chat has ended, the new-conversation button shows and the input view is hidden.
        assertTrue(chat.view<View>(R.id.btn_new_conversation).isShown)
        assertFalse(chat.view<View>(R.id.input_view).isShown)
        assertTrue(chat.waitForRow("How did we do?"))
        // Clicking the view showing "4" in the rating row gives the rating of 4 checked below.
        chat.click("4")
        assertTrue(waitFor { chat.activity.destination == R.id.kus_satisfaction_response_bottom_sheet_dest })
        val answer = sheet(chat)
        // texts collects only the visible texts of the sheet and its children, so the follow-up
        // question must be on screen.
        assertTrue("What could we do better?" in texts(answer))
        (answer as android.view.ViewGroup).getChildAt(1).let { it as EditText }.setText("Faster replies")
        clickIn(answer, chat.activity.getString(R.string.kus_submit))
        assertTrue(waitFor { chat.activity.destination == R.id.kus_satisfaction_confirmation_bottom_sheet_dest })
        // The backend keys the response by "csat-" plus the conversation id. Its answer is a JSON
        // object whose answer field holds the typed text.
        val satisfaction = backend.satisfaction("csat-$open")!!
        assertEquals(4, satisfaction.rating)
        assertEquals("Faster replies", satisfaction.answer!!.asJsonObject["answer"].asString)
        // Popping the confirmation sheet returns to the chat, whose rows then show the submitted
        // answer.
        chat.nav.popBackStack()
        assertTrue(chat.waitForRow("Faster replies"))
        // A new conversation opens fresh: none of the ended one's history or rating.
        chat.view<View>(R.id.btn_new_conversation).performClick()
        // The greeting shows that the fresh conversation started with the assistant's messages.
        assertTrue(chat.waitForRow("Hi, I am the support assistant."))
        assertTrue(chat.rows().none { "What is the new address?" in it || "This chat has ended." in it || "How did we do?" in it })
    }

    @Test
    fun aStoredTokenTheServiceRefusesIsReplacedAndRealTimeStartsAllTheSame() {
        // A tracking token the seeded backend does not know is stored before the UI starts.
        KusSharedPreferences(RuntimeEnvironment.getApplication()).trackingToken = "tt-unknown"
        start()
        val chat = KusChatScreen(open)
        assertTrue(chat.waitForRow("What is the new address?"))
        // Real-time messages must still arrive after the stored token has been replaced.
        KusAgent(backend!!).says(open, "agent-msg-2", "Still there?")
        assertTrue(chat.waitForRow("Still there?"))
    }

    /** The view of the bottom sheet shown over [chat]. */
    private fun sheet(chat: KusChatScreen): View {
        // The sheet is the nav host's last fragment. Its view can still be missing right after
        // navigation, hence the wait.
        assertTrue(waitFor { chat.activity.navHost.childFragmentManager.fragments.last().view != null })
        return chat.activity.navHost.childFragmentManager.fragments.last().requireView()
    }

    @Test
    fun aMergedConversationShowsItsNoticeAndOpensTheTarget() {
        start()
        val chat = KusChatScreen(open)
        assertTrue(chat.waitForRow("What is the new address?"))
        // The merge is announced on the customer's meta channel, not on the conversation's own
        // channel.
        KusAgent(backend!!).merges(open, "seed-ended")
        assertTrue(chat.waitForRow("merged into another"))
        // A merged conversation no longer accepts input.
        assertFalse(chat.view<View>(R.id.kus_input).isEnabled)
        chat.click(chat.activity.getString(R.string.kus_open_conversation))
        // The notice's open button loads seed-ended, whose history includes this line.
        assertTrue(chat.waitForRow("We refunded the drink."))
        assertEquals("seed-ended", chat.nav.currentBackStackEntry!!.arguments!!.getString("conversationId"))
    }

    @Test
    fun theAssistantsInitialMessagesAndAQuickReply() {
        val backend = start()
        // A null conversation id opens a new conversation, which starts with the assistant's
        // greeting and choices.
        val chat = KusChatScreen(null)
        assertTrue(chat.waitForRow("Where is my order?"))
        assertEquals(listOf("Hi, I am the support assistant.", "What do you need help with? | S | Support",
            "Where is my order? | Something else"),
            chat.rows().filter { it.isNotEmpty() }.map { it.substringBefore(" · ") })
        // The input stays disabled until the customer picks one of the assistant's choices.
        assertFalse(chat.view<View>(R.id.kus_input).isEnabled)
        chat.click("Where is my order?")
        assertTrue(chat.waitForRow("Orders arrive within 45 minutes."))
        assertTrue(chat.view<View>(R.id.kus_input).isEnabled)
        // The customer's message carries the chosen reply's value, "order", as its payload, not
        // its display text.
        assertEquals("order", backend.conversations.last().messages.first { it.direction == "in" }.payload)
    }

    @Test
    fun aDeflectionWithAnArticleVisitedThenAMultiLevelOption() {
        // The assistant's reply to "order" becomes a deflection with one article and two actions.
        // Its reply to "agent" becomes a multi-level list in which Late order sits under Orders.
        val backend = start {
            it.reply("order", """{"body": "These may help", "template": {"templateType": "DEFLECTION", "messageBody": "These may help",
                "articles": {"data": [{"type": "article", "id": "art-track", "attributes": {"articleId": "art-track",
                "knowledgeBaseId": "kb-1", "title": "Track your order"}}]},
                "actions": [{"displayText": "That helped", "value": "helped"}, {"displayText": "Talk to us", "value": "agent"}]}}""")
            it.reply("agent", """{"body": "Pick a topic", "template": {"templateType": "MLL", "messageBody": "Pick a topic",
                "actions": {"tree": {"children": [{"id": "t-orders", "displayName": "Orders", "children": [
                {"id": "t-late", "displayName": "Late order"}]}, {"id": "t-other", "displayName": "Other"}]}}}}""")
        }
        val chat = KusChatScreen(null)
        assertTrue(chat.waitForRow("Where is my order?"))
        chat.click("Where is my order?")
        assertTrue(chat.waitForRow("Track your order"))
        chat.click("Track your order")
        // Tapping the article opens the article screen with its articleId.
        assertTrue(waitFor { chat.activity.destination == R.id.kus_kb_deflect_article_dest })
        assertEquals("art-track", chat.nav.currentBackStackEntry!!.arguments!!.getString("articleId"))
        chat.nav.popBackStack()
        assertTrue(chat.waitForRow("Talk to us"))
        // takeRequest removes requests as it returns them, so this drains everything recorded so
        // far and the next check sees only requests made after the click.
        backend.requests("/")
        chat.click("Talk to us")
        assertTrue(chat.waitForRow("Orders"))
        // single() requires exactly one assistant message request, and that request must report
        // the visited article in articlesClicked.
        assertTrue(backend.requests("/c/v1/chat/assistants/messages").single().contains("\"articlesClicked\":[\"art-track\"]"))
        chat.click("Orders")
        assertTrue(waitFor { chat.activity.destination == R.id.kus_mll_bottom_sheet_dest })
        // Late order is a child of Orders, so it is picked in the multi-level bottom sheet, not in
        // the list.
        assertTrue(clickIn(sheet(chat), "Late order"))
        assertTrue(chat.waitForRow("Late order"))
        // The last customer message carries the chosen node's id as its payload.
        assertEquals("t-late", backend.conversations.last().messages.last { it.direction == "in" }.payload)
    }

    @Test
    fun offHoursShowTheImageAndTheOffHoursText() {
        start {
            // The default schedule is replaced by the closed one before the backend starts.
            it.getAsJsonObject("schedules").add("default", it.getAsJsonObject("schedules")["closed"])
            it.settings.addProperty("offhoursImageUrl", "https://images.example/away.png")
        }
        val chat = KusChatScreen(null)
        assertTrue(waitFor { chat.view<View>(R.id.offline_image).isShown })
        // Only the start of the waiting label's text is checked.
        assertTrue(waitFor { chat.view<android.widget.TextView>(R.id.waiting_label).text.startsWith("We are away right now.") })
    }

    @Test
    fun aChatScreenRestoredWhileTheSettingsLoadSlowlyShowsTheConversation() {
        val backend = start()
        // With CHAT_ONLY and a conversation id, the activity goes straight to the chat screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), KusMainActivity::class.java)
            .putExtra(Dranebex.KEY_WIDGET_TYPE, "CHAT_ONLY").putExtra(Dranebex.KEY_CONVERSATION_ID, open)
        val state = Bundle()
        val first = Robolectric.buildActivity(KusMainActivity::class.java, intent).setup()
        assertTrue(waitFor { first.get().destination == R.id.kus_chat_screen_dest })
        // The bundle keeps the saved state, including the fragment and navigation back stack, and
        // the second activity is restored from it.
        first.saveInstanceState(state).pause().stop().destroy()
        // As after the process ended: a new start, whose settings are not read yet, and the saved chat screen.
        val served = backend.server.dispatcher
        // Wraps the original dispatcher so that only the settings request is delayed by 1500 ms.
        // Everything else is served as before.
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.requestUrl!!.encodedPath == "/c/v1/chat/settings") Thread.sleep(1500)
                return served.dispatch(request)
            }
        }
        // The UI is initialised again, as a fresh process would do, before the saved screen is
        // restored.
        startUi(backend)
        // setup(state) restores from the saved bundle, so the chat screen is rebuilt before the
        // delayed settings arrive.
        val restored = Robolectric.buildActivity(KusMainActivity::class.java, intent).setup(state).get()
        // The restored chat fragment must still show the conversation's history once loading
        // completes.
        assertTrue(waitFor { restored.destination == R.id.kus_chat_screen_dest && restored.navHost.childFragmentManager
            .fragments.any { it is KusChatFragment && texts(it.requireView()).any { "What is the new address?" in it } } })
    }

    @Test
    fun aChatScreenRecreatedAsThePhoneTurnsSendsIntoItsConversation() {
        val backend = start()
        val controller = launchMain(Dranebex.KEY_WIDGET_TYPE to "CHAT_ONLY", Dranebex.KEY_CONVERSATION_ID to open)
        assertTrue(waitFor { controller.get().destination == R.id.kus_chat_screen_dest })
        // recreate destroys and rebuilds the activity. The lambda below looks up the newest
        // KusChatFragment on each call, because the instance changes.
        controller.recreate()
        val fragment = { controller.get().navHost.childFragmentManager.fragments.filterIsInstance<KusChatFragment>().last() }
        // The screen it leaves behind does not take the open conversation from the new one.
        assertTrue(waitFor { ViewModelProvider(fragment())[KusChatViewModel::class.java].conversation.value is KusResult.Success })
        fragment().requireView().findViewById<EditText>(R.id.kus_input)!!.setText("It is 12 Main Street.")
        fragment().requireView().findViewById<View>(R.id.kus_send)!!.performClick()
        // The typed text must land as the last message of the open conversation on the backend.
        assertTrue(waitFor { backend.conversation(open)!!.messages.last().body == "It is 12 Main Street." })
    }

    @Test
    fun aFailedSendIsShownAsFailedAndRetried() {
        val backend = start()
        val chat = KusChatScreen(open)
        assertTrue(chat.waitForRow("What is the new address?"))
        val served = backend.server.dispatcher
        var failing = true
        // While failing is true, every POST gets a 500 response. Other requests, and POSTs made
        // after the flag is cleared, go to the original dispatcher.
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (failing && request.method == "POST") MockResponse().setResponseCode(500) else served.dispatch(request)
        }
        chat.send("Is it changed?")
        // The failed message stays in the list with a retry prompt instead of disappearing.
        assertTrue(chat.waitForRow("Not sent. Tap to retry."))
        failing = false
        // Clicking the prompt resends the message once failures are switched off. The next wait
        // requires the prompt to be gone and the text to be shown.
        chat.click("Not sent.")
        assertTrue(waitFor { chat.rows().none { "Not sent." in it } && chat.rows().any { "Is it changed?" in it } })
        assertEquals("Is it changed?", backend.conversation(open)!!.messages.last().body)
    }
}
