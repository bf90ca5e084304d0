package com.dranebex.ui.activities

import android.app.NotificationManager
import android.view.View
import com.dranebex.backend.KusBackend
import com.dranebex.ui.Dranebex.Companion.KEY_CONVERSATION_ID
import com.dranebex.ui.Dranebex.Companion.KEY_WIDGET_TYPE
import com.dranebex.ui.R
import com.dranebex.ui.destination
import com.dranebex.ui.launchMain
import com.dranebex.ui.startUi
import com.dranebex.ui.ui.chat.KusAgent
import com.dranebex.ui.ui.chat.KusChatFragmentArgs
import com.dranebex.ui.ui.chat.navHost
import com.dranebex.ui.ui.chat.settings
import com.dranebex.ui.ui.chat.startChat
import com.dranebex.ui.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * KusMainActivity choosing the knowledge base, the chat list or the disabled screen, its
 * bottom bar and badge.
 */
@RunWith(RobolectricTestRunner::class)
class KusMainActivityTest {
    private val backend = KusBackend.start()

    @After
    fun stop() = backend.shutdown()

    /**
     * Booleans stay JSON booleans; every other value is stored in the served chatSettings as its
     * string form.
     */
    private fun setting(name: String, value: Any) = backend.editData {
        val settings = it.getAsJsonObject("chatSettings")
        if (value is Boolean) settings.addProperty(name, value) else settings.addProperty(name, value.toString())
    }

    private val KusMainActivity.bar: BottomNavigationView get() = findViewById(R.id.kus_bottom_navigation_view)!!

    /** Opens the activity with [extras] and checks its destination and whether the bar shows. */
    private fun opens(destination: Int, withBar: Boolean, vararg extras: Pair<String, String>): KusMainActivity {
        val activity = launchMain(*extras).get()
        // Resource names are compared instead of ids, so a failure shows readable destinations.
        assertEquals(activity.resources.getResourceName(destination), activity.resources.getResourceName(activity.destination!!))
        assertEquals(withBar, activity.bar.visibility == View.VISIBLE)
        return activity
    }

    @Test
    fun chatAndKbOpensTheKbOrTheChatListForAConversation() {
        startUi(backend)
        // Leaving the screen from the knowledge-base tab destroys both hosts without a failure.
        launchMain().pause().stop().destroy()
        val kb = opens(R.id.kus_kb_root_category_dest, true)
        assertEquals(R.id.kus_kb_nav_graph, kb.bar.selectedItemId)
        // The conversation list opens the conversation in the chat screen, which hides the bar.
        val chat = opens(R.id.kus_chat_screen_dest, false, KEY_CONVERSATION_ID to "seed-open")
        assertEquals(R.id.kus_chat_nav_graph, chat.bar.selectedItemId)
        // The activity's primary navigation fragment is the bar's host, and that host's primary
        // child is the chat screen.
        val arguments = chat.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!.arguments
        assertEquals("seed-open", arguments?.getString("conversationId"))
        // Up goes back from the chat screen to the list in the bar's shown host.
        assertTrue(chat.onSupportNavigateUp())
        assertEquals(R.id.kus_conversation_dest, chat.destination)
        // A blank conversation id is treated like none: the knowledge base opens, with the bar.
        opens(R.id.kus_kb_root_category_dest, true, KEY_CONVERSATION_ID to " ")
    }

    @Test
    fun anEndedConversationOpenedByItsIdWithTheBarOffersANewConversation() {
        // This test's backend comes from startChat and is shut down at the end of the test.
        val backend = startChat()
        val activity = opens(R.id.kus_chat_screen_dest, false, KEY_CONVERSATION_ID to "seed-ended")
        val chat = activity.navHost.childFragmentManager.primaryNavigationFragment!!.requireView()
        assertTrue(waitFor { chat.findViewById<View>(R.id.btn_new_conversation)!!.isShown })
        assertFalse(chat.findViewById<View>(R.id.input_view)!!.isShown)
        backend.shutdown()
    }

    @Test
    fun launchExtrasChooseChatOnlyOrKbOnlyWithoutTheBar() {
        startUi(backend)
        opens(R.id.kus_conversation_dest, false, KEY_WIDGET_TYPE to "CHAT_ONLY")
        opens(R.id.kus_kb_root_category_dest, false, KEY_WIDGET_TYPE to "KB_ONLY")
        // A conversation id still opens the chat screen under KB_ONLY, without the bar.
        opens(R.id.kus_chat_screen_dest, false, KEY_WIDGET_TYPE to "KB_ONLY", KEY_CONVERSATION_ID to "seed-open")
        opens(R.id.kus_kb_root_category_dest, true, KEY_WIDGET_TYPE to "CHAT_KB")
    }

    @Test
    fun theSettingsWidgetTypeRulesWhenTheExtrasSayDefault() {
        // The served settings ask for CHAT_ONLY; that applies with no extra or with DEFAULT, but
        // an explicit KB_ONLY extra overrides it.
        setting("widgetType", "CHAT_ONLY")
        startUi(backend)
        opens(R.id.kus_conversation_dest, false)
        opens(R.id.kus_conversation_dest, false, KEY_WIDGET_TYPE to "DEFAULT")
        opens(R.id.kus_kb_root_category_dest, false, KEY_WIDGET_TYPE to "KB_ONLY")
    }

    @Test
    fun disabledChatOpensTheDisabledScreenWhoseRetryStartsAgain() {
        val backend = startChat { it.settings.addProperty("enabled", false) }
        val controller = launchMain()
        val activity = controller.get()
        assertEquals(R.id.kus_disabled_dest, activity.destination)
        assertFalse(activity.bar.visibility == View.VISIBLE)
        backend.editData { it.settings.addProperty("enabled", true) }
        // This drains the requests received so far; the sequence ends at the first 300 ms wait
        // with no request. Afterwards, the search below sees only requests made after the retry
        // click.
        generateSequence { backend.server.takeRequest(300, TimeUnit.MILLISECONDS) }.count()
        activity.findViewById<View>(R.id.btn_retry)!!.performClick()
        // Retry re-reads the chat settings and builds the activity again.
        val settingsRead = generateSequence { backend.server.takeRequest(2, TimeUnit.SECONDS) }.any { it.path!!.contains("settings") }
        assertTrue(settingsRead)
        // After a rebuild, controller.get() returns a new activity instance, so this waits until
        // the instance is no longer the old one.
        assertTrue(waitFor { controller.get() !== activity && controller.get().destination == R.id.kus_kb_root_category_dest })
        assertTrue(activity.isDestroyed)
        // The disabled screen's host, restored with the new activity, gave way to the bar's.
        assertTrue(controller.get().supportFragmentManager.fragments.all { it.tag!!.startsWith("kusBottomNavigation") })
        // Real time started again: an agent's new message raises the badge and posts a notification.
        assertTrue(waitFor { controller.get().bar.getBadge(R.id.kus_chat_nav_graph)?.number == 1 })
        KusAgent(backend).says("seed-open", "agent-late", "Are you still there?")
        assertTrue(waitFor { controller.get().bar.getBadge(R.id.kus_chat_nav_graph)?.number == 2 })
        val notifications = shadowOf(activity.application.getSystemService(NotificationManager::class.java))
        assertTrue(waitFor { notifications.allNotifications.isNotEmpty() })
        backend.shutdown()
    }

    @Test
    fun unreadableSettingsOpenTheDisabledScreen() {
        // The URL is kept but the server is down, so the UI points at a closed server and the chat
        // settings cannot be read.
        val url = backend.url
        backend.shutdown()
        startUi(backend, url = url)
        assertEquals(R.id.kus_disabled_dest, launchMain().get().destination)
    }

    @Test
    fun theCloseItemFinishesTheActivity() {
        setting("enabled", false)
        startUi(backend)
        val activity = launchMain().get()
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.close_chat, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theBarSwitchesGraphsAndItsBadgeShowsTheUnreadCount() {
        val backend = startChat()
        val activity = launchMain().get()
        activity.bar.selectedItemId = R.id.kus_chat_nav_graph
        assertTrue(waitFor { activity.destination == R.id.kus_conversation_dest })
        activity.bar.selectedItemId = R.id.kus_kb_nav_graph
        assertTrue(waitFor { activity.destination == R.id.kus_kb_root_category_dest })

        // The seeded open conversation ends with an agent message the customer has not read.
        val badge = activity.bar.getBadge(R.id.kus_chat_nav_graph)!!
        assertTrue(waitFor { badge.isVisible && badge.number == 1 })
        // Opening the conversation and leaving it stores a read receipt, which clears the badge.
        activity.bar.selectedItemId = R.id.kus_chat_nav_graph
        assertTrue(waitFor { activity.destination == R.id.kus_conversation_dest })
        // This opens the conversation the way the list does, with its id as the argument.
        activity.navHost.navController.navigate(R.id.action_open_conversation, KusChatFragmentArgs("seed-open", null).toBundle())
        assertTrue(waitFor { activity.destination == R.id.kus_chat_screen_dest })
        // Leaving the chat screen is what stores the read receipt.
        activity.navHost.navController.popBackStack()
        assertTrue(waitFor { !badge.isVisible })
        backend.shutdown()
    }
}
