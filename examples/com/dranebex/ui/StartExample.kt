package com.dranebex.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.dranebex.backend.KusBackend
import com.dranebex.core.DranebexCore
import com.dranebex.core.DranebexCoreOptions
import com.dranebex.core.models.KusWidgetType
import com.dranebex.ui.activities.KusMainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Does the host app's part for the chat SDK: starts the backend replacement on its data file,
 * initialises the UI pointing the host domain at it, opens KusMainActivity through the UI's open
 * calls (with and without launch extras) and prints what each screen shows, saving a screenshot
 * to target/screens; [chat] opens a conversation and sends a message. Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    /**
     * The Robolectric application. Starting an activity from it only records the intent, and
     * nothing is launched. nextStartedActivity on its shadow removes and returns the oldest
     * recorded intent, which the tests then launch themselves.
     */
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val backend = KusBackend.start()
        backend.handOutToken = "seed-token"
        init(backend)
        // The bound reference calls getInstance() here, so after the second init below the
        // instance is fetched anew rather than reused.
        show("open", Dranebex.getInstance()::open)
        show("conversation", { Dranebex.getInstance().openConversationWithId("seed-open") })
        show("chat-only", { Dranebex.getInstance().open(KusWidgetType.CHAT_ONLY) })
        show("kb-only", { Dranebex.getInstance().open(KusWidgetType.KB_ONLY) })
        // Chat is disabled in the backend's data, then init runs again so every service is made
        // afresh against the edited settings.
        backend.editData { it.getAsJsonObject("chatSettings").addProperty("enabled", false) }
        init(backend)
        show("disabled", Dranebex.getInstance()::open)
        backend.shutdown()
    }

    /**
     * The conversation list as the seeded customer meets it: the support screen's chat tab shows
     * its two conversations. Prints each row and saves target/screens/conversation-list.png.
     */
    @Test
    fun conversationList() {
        val backend = KusBackend.start()
        backend.handOutToken = "seed-token"
        init(backend)
        Dranebex.getInstance().open()
        val activity = Robolectric.buildActivity(KusMainActivity::class.java, shadowOf(application).nextStartedActivity).setup().get()
        waitFor { activity.destination != null }
        activity.findViewById<BottomNavigationView>(R.id.kus_bottom_navigation_view)!!.selectedItemId = R.id.kus_chat_nav_graph
        // The list is looked up on each check because it may not exist until the chat tab's screen
        // is built.
        val list = { activity.findViewById<ViewGroup>(R.id.rv_conversation) }
        // The wait ends only at exactly the two seeded conversations; any other count keeps
        // waiting.
        waitFor { list()?.childCount == 2 }
        println("== conversation list (chat tab)")
        list()?.let { rows -> (0 until rows.childCount).forEach { println("row: " + texts(rows.getChildAt(it))) } }
        println("texts: " + texts(activity.window.decorView))
        val root = activity.window.decorView
        // Bitmap.createBitmap throws for a zero width or height, so the decor view must be laid
        // out first. Drawing uses the native graphics mode the class asks for.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and an existing file is overwritten. PNG
        // is lossless, so the quality of 100 has no effect.
        File("target/screens/conversation-list.png").apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        backend.shutdown()
    }

    private fun init(backend: KusBackend) {
        val options = DranebexCoreOptions.Builder().setHostDomain(backend.url).build()
        // The result is only printed; an error result does not stop the test.
        println("init: " + Dranebex.init(application, backend.apiKey, DranebexOptions(options)))
    }

    /** Opens the seeded open conversation in the chat screen and sends a message there. */
    @Test
    fun chat() {
        val backend = KusBackend.start()
        backend.handOutToken = "seed-token"
        init(backend)
        // A host app inits at its start; the chat is opened later, once the core has started.
        runBlocking { DranebexCore.started?.join() }
        show("chat", { Dranebex.getInstance().openConversationWithId("seed-open") }) { activity ->
            waitFor { "What is the new address?" in texts(activity.window.decorView).joinToString() }
            activity.findViewById<EditText>(R.id.kus_input)!!.setText("It is 12 Main Street.")
            activity.findViewById<View>(R.id.kus_send)!!.performClick()
            waitFor { texts(activity.window.decorView).contains("It is 12 Main Street.") }
        }
        backend.shutdown()
    }

    /**
     * Opens KusMainActivity through [open], does [act] there, prints what it shows and saves its
     * screenshot [name].
     */
    private fun show(name: String, open: () -> Unit, act: (KusMainActivity) -> Unit = {}) {
        open()
        val intent = shadowOf(application).nextStartedActivity
        val activity = Robolectric.buildActivity(KusMainActivity::class.java, intent).setup().get()
        waitFor { activity.destination != null }
        act(activity)
        // The condition never holds, so the call only waits out its limit of 1, giving late
        // updates time to reach the screen.
        waitFor(1) { false }
        // Throws when the started intent carries no extras at all.
        val extras = intent.extras!!.keySet().joinToString { "$it=${intent.extras!!.get(it)}" }
        println("== $name ($extras)")
        println("destination: " + activity.destination?.let { activity.resources.getResourceEntryName(it) })
        val bar = activity.findViewById<BottomNavigationView>(R.id.kus_bottom_navigation_view)!!
        if (bar.isShown) {
            val badge = bar.getBadge(R.id.kus_chat_nav_graph)
            // The chat badge's count is printed only when the badge exists and is visible.
            println("bottom bar: selected ${activity.resources.getResourceEntryName(bar.selectedItemId)}, chat badge ${badge?.takeIf { it.isVisible }?.number ?: "hidden"}")
        }
        println("texts: " + texts(activity.window.decorView))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    /**
     * Browses the knowledge base and searches it as a customer does: the root categories, a
     * category, an article, a search with results and one with none; prints and saves each screen.
     */
    @Test
    fun browseAndSearchTheKnowledgeBase() {
        val backend = KusBackend.start()
        init(backend)
        Dranebex.getInstance().open()
        val activity = Robolectric.buildActivity(KusMainActivity::class.java, shadowOf(application).nextStartedActivity).setup().get()
        val root = activity.window.decorView
        fun step(name: String, text: String) {
            // Only a whole shown text matches, not part of one.
            waitFor { text in texts(root) }
            println("== kb $name: " + texts(root))
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screens/kb-$name.png").apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        step("root", "Orders")
        tap(root, "Orders")
        step("category", "Track your order")
        tap(root, "Track your order")
        step("article", "Open Orders and tap the order to see where it is.")
        // Two back presses leave the article and then the category, returning to the root screen
        // with its search entry.
        activity.onBackPressed()
        activity.onBackPressed()
        // The tap is retried because performClick returns true only when a click listener ran. A
        // match without a listener, or no match, counts as a miss.
        waitFor { tap(root, "Search articles") }
        waitFor { activity.findViewById<SearchView>(R.id.search_bar) != null }
        // The second argument, true, submits the query as well as setting it.
        activity.findViewById<SearchView>(R.id.search_bar)!!.setQuery("order", true)
        step("search", "Cancel an order")
        activity.findViewById<SearchView>(R.id.search_bar)!!.setQuery("zzz", true)
        step("search-none", "No results")
        backend.shutdown()
    }

    /** Clicks the shown text [text] under [view]. */
    private fun tap(view: View, text: String): Boolean = when {
        // Hidden views are skipped so the texts of screens that are kept but not shown are never
        // clicked.
        !view.isShown -> false
        view is TextView && view.text.toString() == text -> view.performClick()
        // Searches depth-first in child order and stops at the first click that returns true.
        view is ViewGroup -> (0 until view.childCount).any { tap(view.getChildAt(it), text) }
        else -> false
    }

    /**
     * Collects the texts of shown views depth-first, dropping blank ones. EditText is a TextView,
     * so the contents of input fields appear too.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
