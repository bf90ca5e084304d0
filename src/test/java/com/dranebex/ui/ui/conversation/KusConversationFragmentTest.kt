/*
 * Robolectric tests drive the conversation list in KusMainActivity against a KusBackend mock
 * server. Before each test, intercept wraps the server's dispatcher. It can hold the
 * conversation-list GET on a latch, fail it with a status, or slow the chat-settings reply, and
 * then passes each request on to the original dispatcher. The three volatile fields are shared
 * between the test thread and the server's dispatch thread. A test sets them before startUi and
 * open, so the first fetch already sees them. The extension helpers read rows and visibility from
 * the live activity, and assertChatOpened checks the navigation arguments of the chat destination.
 */
package com.dranebex.ui.ui.conversation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.backend.KusBackend
import com.dranebex.core.KusServiceLocator
import com.dranebex.ui.Dranebex.Companion.KEY_CONVERSATION_ID
import com.dranebex.ui.Dranebex.Companion.KEY_DEFAULT_MESSAGE
import com.dranebex.ui.Dranebex.Companion.KEY_WIDGET_TYPE
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.destination
import com.dranebex.ui.launchMain
import com.dranebex.ui.startUi
import com.dranebex.ui.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The conversation list opened from KusMainActivity against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class KusConversationFragmentTest {
    /**
     * One backend is started per test instance, because JUnit builds a new instance for each test
     * method; stop shuts it down.
     */
    private val backend = KusBackend.start()

    /** Holds the backend's answers to the list fetch until counted down. */
    @Volatile
    private var hold = CountDownLatch(0)

    /** When set, the list fetch is answered with this status instead. */
    @Volatile
    private var failWith: Int? = null

    /** How long the chat settings take to answer (ms). */
    @Volatile
    private var settingsDelay = 0L

    /**
     * The served dispatcher is captured before it is replaced, so every request that is not
     * short-circuited still gets the backend's seeded answer.
     */
    @Before
    fun intercept() {
        val served = backend.server.dispatcher
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only a GET of the conversation list is held or failed, so other requests to that
                // path pass straight through.
                if (request.method == "GET" && request.requestUrl!!.encodedPath == "/c/v1/chat/conversations") {
                    // With the default latch count of zero this returns at once. A latch that is
                    // never counted down lets the request go on after 10 seconds instead of
                    // blocking the server thread for good.
                    hold.await(10, TimeUnit.SECONDS)
                    // When failWith is set, for example to 500, the reply is that bare status and
                    // the original dispatcher is never asked.
                    failWith?.let { return MockResponse().setResponseCode(it) }
                }
                // Sleeping on the server thread delays the settings reply by settingsDelay
                // milliseconds, which is 0 unless a test raises it.
                if (request.requestUrl!!.encodedPath == "/c/v1/chat/settings") Thread.sleep(settingsDelay)
                return served.dispatch(request)
            }
        }
    }

    @After
    fun stop() {
        // Counting down first releases any request still parked in hold.await, so the shutdown
        // does not wait on it.
        hold.countDown()
        backend.shutdown()
    }

    private fun seededCustomer() {
        // Tests that skip this call see no conversations, as the empty-view test expects.
        backend.handOutToken = "seed-token"
    }

    /**
     * Each test follows this edit with startUi, so the changed chatSettings value is in the data
     * the UI reads next.
     */
    private fun setting(name: String, value: Boolean) =
        backend.editData { it.getAsJsonObject("chatSettings").addProperty(name, value) }

    /**
     * Every launch asks for the CHAT_ONLY widget type, and any extras come after it.
     */
    private fun open(vararg extras: Pair<String, String>): KusMainActivity =
        launchMain(KEY_WIDGET_TYPE to "CHAT_ONLY", *extras).get()

    /**
     * The cast assumes the primary navigation fragment is a NavHostFragment; anything else throws
     * a ClassCastException.
     */
    private val KusMainActivity.nav get() = (supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController
    private fun <T : View> KusMainActivity.view(id: Int): T = findViewById(id)!!
    private val KusMainActivity.list: RecyclerView get() = view(R.id.rv_conversation)
    /**
     * Unlike list, this gives null rather than throwing while the RecyclerView is not inflated, so
     * waitFor can poll it before the screen appears.
     */
    private val KusMainActivity.count: Int? get() = findViewById<RecyclerView>(R.id.rv_conversation)?.childCount
    /**
     * False both when the view is missing and when its own visibility is not VISIBLE; the parents'
     * visibility is not checked.
     */
    private fun KusMainActivity.shown(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE
    private fun KusMainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /** The previews and names of the rows shown. */
    private fun KusMainActivity.rows(): List<Pair<String, String>> = (0 until list.childCount).map {
        // Only the children the RecyclerView has laid out are read, so rows lists what is
        // attached, not the whole adapter.
        val row = list.getChildAt(it)
        row.findViewById<TextView>(R.id.conversation_preview)!!.text.toString() to
            row.findViewById<TextView>(R.id.conversation_name)!!.text.toString()
    }

    /** The chat destination is shown, opened with [conversationId]. */
    private fun KusMainActivity.assertChatOpened(conversationId: String?, defaultMessage: String? = null) {
        // A missing argument reads as null, so assertChatOpened(null) checks that the chat was
        // opened without a conversation id, which is the new-conversation path.
        assertTrue(waitFor { destination == R.id.kus_chat_screen_dest })
        val arguments = nav.currentBackStackEntry!!.arguments!!
        assertEquals(conversationId, arguments.getString("conversationId"))
        assertEquals(defaultMessage, arguments.getString("defaultMessage"))
    }

    @Test
    fun theListShowsTheServicesConversationsWithTheHeaderAndATapOpensOne() {
        seededCustomer()
        startUi(backend)
        val activity = open()
        assertTrue(waitFor { activity.count == 2 })
        assertEquals(
            listOf(
                "Yes, until the driver picks it up. What is the new address?" to "Ana",
                "Sorry about that! We refunded the drink." to "Ana"
            ),
            activity.rows()
        )
        assertEquals("Hi! Questions about an order? We are here to help.", activity.text(R.id.greeting))
        assertEquals("An agent will be with you shortly.", activity.text(R.id.waiting))
        assertEquals("New conversation", activity.text(R.id.btn_new_conversation))
        assertTrue(activity.shown(R.id.btn_new_conversation))
        assertTrue(activity.shown(R.id.dranebex_watermark))
        assertFalse(activity.shown(R.id.empty_chat_view))

        // The second row is the ended conversation, so the tap must open the chat with seed-ended.
        activity.list.getChildAt(1).performClick()
        activity.assertChatOpened("seed-ended")
        activity.nav.popBackStack()
        // After popBackStack the list screen's views are built again, so the button is awaited
        // before it is clicked.
        assertTrue(waitFor { activity.findViewById<View>(R.id.btn_new_conversation) != null })
        activity.view<View>(R.id.btn_new_conversation).performClick()
        activity.assertChatOpened(null)
    }

    @Test
    fun aLaunchExtraConversationOpensInTheChatWithItsDefaultMessage() {
        seededCustomer()
        startUi(backend)
        // The launch extras skip the list: the id and the default message must arrive as the chat
        // destination's arguments.
        open(KEY_CONVERSATION_ID to "seed-open", KEY_DEFAULT_MESSAGE to "Hello").assertChatOpened("seed-open", "Hello")
    }

    @Test
    fun aCustomerWithNoConversationsSeesTheEmptyViewWhoseButtonStartsOne() {
        // Without seededCustomer the list is empty. Turning showBrandingIdentifier off is what the
        // hidden-watermark assertion checks.
        setting("showBrandingIdentifier", false)
        startUi(backend)
        val activity = open()
        assertTrue(waitFor { activity.shown(R.id.empty_chat_view) })
        assertEquals(0, activity.list.childCount)
        assertFalse(activity.shown(R.id.btn_new_conversation))
        assertFalse(activity.shown(R.id.dranebex_watermark))
        activity.view<View>(R.id.btn_create_conversation).performClick()
        activity.assertChatOpened(null)
    }

    @Test
    fun aFailedFetchShowsTheNoNetworkViewWhoseRetryFetchesAgain() {
        seededCustomer()
        // A 500 on the list fetch should show the no-network view and hide both the empty view and
        // the new-conversation button.
        failWith = 500
        startUi(backend)
        val activity = open()
        assertTrue(waitFor { activity.shown(R.id.no_network_view) })
        assertEquals(0, activity.list.childCount)
        assertFalse(activity.shown(R.id.empty_chat_view))
        assertFalse(activity.shown(R.id.btn_new_conversation))

        // Clearing failWith before the retry lets the second fetch reach the seeded data, which
        // yields two rows.
        failWith = null
        activity.view<View>(R.id.retry_conversation).performClick()
        assertTrue(waitFor { activity.count == 2 })
        assertFalse(activity.shown(R.id.no_network_view))
        assertTrue(activity.shown(R.id.btn_new_conversation))
    }

    @Test
    fun theNewConversationButtonHidesWhileLoadingAndInSingleSessionChatWithAnOpenConversation() {
        seededCustomer()
        // The latch is replaced before startUi and open, so the first list fetch parks on it until
        // countDown.
        hold = CountDownLatch(1)
        startUi(backend)
        val activity = open()
        // A condition that is never true only lets time pass while the fetch is parked, so the
        // button is checked during loading.
        waitFor(1) { false }
        assertFalse(activity.shown(R.id.btn_new_conversation))
        hold.countDown()
        assertTrue(waitFor { activity.count == 2 && activity.shown(R.id.btn_new_conversation) })

        // With singleSessionChat on and an open seeded conversation, the button must stay hidden
        // even after the list loads.
        setting("singleSessionChat", true)
        startUi(backend)
        val single = open()
        assertTrue(waitFor { single.count == 2 })
        assertFalse(single.shown(R.id.btn_new_conversation))
    }

    @Test
    fun theOptionHidesBothNewConversationButtons() {
        seededCustomer()
        // The startUi option must hide both the list's button and the empty view's create button.
        startUi(backend, hideNewConversationButton = true)
        val activity = open()
        assertTrue(waitFor { activity.count == 2 })
        assertFalse(activity.shown(R.id.btn_new_conversation))
        assertFalse(activity.shown(R.id.btn_create_conversation))
    }

    @Test
    fun aScreenRestoredWhileTheSettingsLoadSlowlyShowsTheList() {
        seededCustomer()
        startUi(backend)
        val intent = Intent(RuntimeEnvironment.getApplication(), KusMainActivity::class.java).putExtra(KEY_WIDGET_TYPE, "CHAT_ONLY")
        val state = Bundle()
        // The first activity is taken through setup, save, pause, stop and destroy, so the state
        // bundle holds what the screen saved.
        Robolectric.buildActivity(KusMainActivity::class.java, intent).setup().saveInstanceState(state).pause().stop().destroy()
        // As after the process ended: a new start, whose settings are not read yet, and the saved screen.
        settingsDelay = 1500
        // Settings now take 1500 ms, so the restored screen comes up before the new start has read
        // them.
        startUi(backend)
        val restored = Robolectric.buildActivity(KusMainActivity::class.java, intent).setup(state).get()
        // The restored screen gives way to the one the activity opens once it has read the settings.
        assertTrue(waitFor { restored.count == 2 && restored.findViewById<TextView>(R.id.greeting)?.text?.isNotEmpty() == true })
    }

    @Test
    fun aListHeldFromBeforeIsRuledOnWhileANewScreenReadsTheSettingsAgain() {
        seededCustomer()
        startUi(backend)
        val first = open()
        assertTrue(waitFor { first.count == 2 })
        // A new screen's model finds the list held while it reads the settings afresh, slowly.
        KusServiceLocator.provideChatSettingRepository().clear()
        settingsDelay = 1500
        // The model is built directly from the UI service locator's chat provider and conversation
        // repository, not through a screen.
        val model = KusConversationViewModel("", KusUiServiceLocator.chatProvider(), KusUiServiceLocator.provideConversationRepository())
        // An active observer is needed for the LiveData to compute its value; the empty lambda
        // only keeps it active.
        model.hideNewConversationButton.observeForever { }
        // The value is read at once, while the slow settings read is still pending, and must
        // already be false.
        assertEquals(false, model.hideNewConversationButton.value)
    }
}
