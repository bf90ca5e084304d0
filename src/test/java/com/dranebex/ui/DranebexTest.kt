/*
 * Checks the public entry points of the UI against a local backend under Robolectric. Each test
 * first calls startUi, then drives Dranebex or the core's chat listeners, and inspects what
 * Android recorded. Activity starts are read from the shadow application's queue of started
 * intents, and chat messages from the shadow NotificationManager's posted notifications and their
 * pending intents. The push token is read from the core's shared preferences. waitFor runs the
 * main looper until the asynchronous work is visible, and stop shuts down the backend each test
 * instance creates.
 */
package com.dranebex.ui

import android.app.NotificationManager
import com.dranebex.backend.KusBackend
import com.dranebex.core.DranebexCore
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.ui.activities.KusMainActivity
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.InstanceIdResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The UI's start as the host app calls it: init, opening the screen, push notifications and the
 * device token.
 */
@RunWith(RobolectricTestRunner::class)
class DranebexTest {
    /**
     * Created when JUnit builds the test instance, so every test method gets a fresh backend,
     * which stop shuts down afterwards.
     */
    private val backend = KusBackend.start()
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this manager records every posted notification, and the assertions below read
     * them from it.
     */
    private val notifications = application.getSystemService(NotificationManager::class.java)!!

    @After
    fun stop() = backend.shutdown()

    @Test
    fun theOpenCallsStartKusMainActivityWithTheirExtras() {
        startUi(backend)
        // nextStartedActivity takes the started intents in start order, so each open call below is
        // matched with the intent it produced.
        val app = shadowOf(application)
        Dranebex.getInstance().open()
        val opened = app.nextStartedActivity
        assertEquals(KusMainActivity::class.java.name, opened.component?.className)
        // A plain open asks for the DEFAULT widget type through the KEY_WIDGET_TYPE extra.
        assertEquals("DEFAULT", opened.getStringExtra(Dranebex.KEY_WIDGET_TYPE))

        Dranebex.getInstance().openConversationWithId("seed-open")
        assertEquals("seed-open", app.nextStartedActivity.getStringExtra(Dranebex.KEY_CONVERSATION_ID))

        Dranebex.getInstance().openNewConversation("Hello")
        val new = app.nextStartedActivity
        // The new conversation's id is generated, so the test only checks that it contains "new",
        // not its exact value.
        assertTrue(new.getStringExtra(Dranebex.KEY_CONVERSATION_ID)!!.contains("new"))
        assertEquals("Hello", new.getStringExtra(Dranebex.KEY_DEFAULT_MESSAGE))
    }

    @Test
    fun anAgentMessageOutsideTheOpenConversationPostsANotificationThatOpensIt() {
        startUi(backend)
        // The chat channel must already exist after init, before any message arrives.
        assertEquals("Chat messages", notifications.getNotificationChannel("dranebex_chat")?.name)
        val message = KusChatMessage("m1", "We refunded **the drink**", direction = KusChatMessageDirection.AGENT)
        // The message goes straight into the core's chat listeners, without passing through the
        // backend.
        DranebexCore.getInstance().notifyChatListeners { it.onChatMessageReceived("seed-open", message) }
        // Posting is asynchronous, so the main looper runs until a notification shows or ten
        // seconds pass.
        assertTrue(waitFor { shadowOf(notifications).allNotifications.isNotEmpty() })
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("dranebex_chat", notification.channelId)
        // The bold markers are stripped from the notification text, so "**the drink**" appears as
        // "the drink".
        assertEquals("We refunded the drink", shadowOf(notification).contentText.toString())
        // The last intent saved in the content intent is the one a tap would fire. It must open
        // KusMainActivity on the message's conversation.
        val intent = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(KusMainActivity::class.java.name, intent.component?.className)
        assertEquals("seed-open", intent.getStringExtra("openConversationWithId"))

        // The customer's own messages make no notification.
        val own = message.copy(id = "m2", direction = KusChatMessageDirection.CUSTOMER)
        DranebexCore.getInstance().notifyChatListeners { it.onChatMessageReceived("seed-open", own) }
        // With a condition that never holds, waitFor(1) just runs the looper for about a second,
        // which gives a wrongly posted notification time to appear before the count is checked.
        waitFor(1) { false }
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        // Another conversation's notification opens that one, and the first still opens its own.
        val other = message.copy(id = "m3", body = "Anything else?")
        // The same agent message, with a new id and body, arrives for a different conversation.
        DranebexCore.getInstance().notifyChatListeners { it.onChatMessageReceived("seed-ended", other) }
        assertTrue(waitFor { shadowOf(notifications).allNotifications.size == 2 })
        // Both notifications stay posted, one per conversation. Comparing sets of their
        // conversation ids ignores their order.
        assertEquals(setOf("seed-open", "seed-ended"), shadowOf(notifications).allNotifications
            .map { shadowOf(it.contentIntent).savedIntents.last().getStringExtra("openConversationWithId") }.toSet())
    }

    @Test
    fun theDeviceIdListenerRegistersTheTokenOfASuccessfulTaskOnly() {
        startUi(backend)
        val preferences = KusServiceLocator.provideSharedPreferences()
        // Both tokens are cleared so that values left by init cannot satisfy the checks below.
        preferences.newDeviceToken = null
        preferences.currentDeviceToken = null
        val dranebex = Dranebex.getInstance()
        // A failed task must leave both tokens null. The one-second wait gives any asynchronous
        // write the chance to show.
        DeviceIdListener(dranebex).onComplete(Tasks.forException(Exception("no Firebase")))
        waitFor(1) { false }
        assertNull(preferences.newDeviceToken)
        assertNull(preferences.currentDeviceToken)

        // An InstanceIdResult built inline, so that the successful task carries the known token
        // "push-token".
        val result = object : InstanceIdResult {
            override fun getId() = "device"
            override fun getToken() = "push-token"
        }
        DeviceIdListener(dranebex).onComplete(Tasks.forResult(result))
        // The listener stores the successful token as the new token first. The next wait checks
        // the later step.
        assertTrue(waitFor { preferences.newDeviceToken == "push-token" })
        // Registered for push on the customer's channels, it becomes the current token.
        assertTrue(waitFor { preferences.currentDeviceToken == "push-token" })
    }
}
