/*
 * Robolectric tests open the knowledge-base screens (root categories, a category, an article,
 * search) in KusMainActivity against KusBackend data. openKb must run first in each test. It adds
 * a Refunds subcategory under Orders, applies the test's own edit, starts the UI and sets the
 * activity that every helper reads. Lists fill and navigation completes asynchronously, so the
 * helpers poll with waitFor instead of reading once. The offline cases call startUi again with an
 * unresolvable host, so later requests fail.
 */
package com.dranebex.ui.ui.kb

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.backend.KusBackend
import com.dranebex.core.DranebexCore
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.destination
import com.dranebex.ui.launchMain
import com.dranebex.ui.startUi
import com.dranebex.ui.ui.kb.rootcategory.KusKbRootCategoryViewModel
import com.dranebex.ui.waitFor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The knowledge base as KusMainActivity opens it, against the backend replacement's data:
 * root "Orders", "Account"; "Orders" (described) holds "Refunds" (added here, blank description)
 * and two articles.
 */
@RunWith(RobolectricTestRunner::class)
class KusKbScreensTest {
    private val backend = KusBackend.start()
    /**
     * This is set by openKb, and by relaunches in the close test; any helper used before that
     * throws.
     */
    private lateinit var activity: KusMainActivity

    @After
    fun stop() = backend.shutdown()

    /**
     * The edit defaults to a no-op. It receives the categories object after Refunds is added, so a
     * test can change the seeded entries.
     */
    private fun openKb(edit: (JsonObject) -> Unit = {}) {
        backend.editData { data ->
            val categories = data.getAsJsonObject("kb").getAsJsonObject("categories")
            // Listing cat-refunds in the Orders category's categoryPositions makes it appear as a
            // subcategory row; its entry is added on the next line.
            categories.getAsJsonObject("cat-orders").getAsJsonArray("categoryPositions").add("cat-refunds")
            // The description is a single space, which the subcategory test expects to add no row.
            categories.add("cat-refunds", JsonParser.parseString("""{"title": "Refunds", "description": " ", "positions": ["art-cancel"]}"""))
            edit(categories)
        }
        startUi(backend)
        // Without extras the launch lands on the knowledge-base root, which the first test checks.
        activity = launchMain().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)!!
    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()
    /**
     * Every child is cast to TextView, so a list with other row views throws. A missing list gives
     * an empty result.
     */
    private fun rows(id: Int) = activity.findViewById<RecyclerView>(id)?.run { (0 until childCount).map { getChildAt(it) as TextView } }.orEmpty()
    /**
     * Passes only when the row texts equal the given texts exactly and in the same order.
     */
    private fun shows(id: Int, vararg texts: String) = assertTrue(waitFor { rows(id).map { it.text.toString() } == texts.toList() })
    private fun at(destination: Int) = assertTrue(waitFor { activity.destination == destination })
    private fun toolbarTitle() = activity.findViewById<Toolbar>(R.id.toolbar)?.title?.toString()

    private fun tap(id: Int, text: String) {
        // The tap first waits for a matching row, because the list is filled after the screen
        // appears.
        assertTrue(waitFor { rows(id).any { it.text == text } })
        rows(id).first { it.text == text }.performClick()
    }

    /**
     * isShown also requires every ancestor to be visible, unlike a check of the view's own
     * visibility.
     */
    private fun shown(id: Int) = waitFor { activity.findViewById<View>(id)?.isShown == true }
    /**
     * Also asserts that performClick returned true, which means a click listener handled it.
     */
    private fun click(id: Int) = assertTrue(shown(id) && view<View>(id).performClick())
    /**
     * Passing true submits the query, so the search runs as if the user had pressed search.
     */
    private fun search(term: String) = view<SearchView>(R.id.search_bar).setQuery(term, true)

    @Test
    fun theRootCategoriesShowWithTheTeamAndBranding() {
        openKb()
        at(R.id.kus_kb_root_category_dest)
        shows(R.id.rv_kb_categories, "Orders", "Account")
        assertEquals("Support", text(R.id.title))
        assertTrue(view<View>(R.id.dranebex_watermark).isShown)
    }

    @Test
    fun aCategoryShowsItsDescriptionSubcategoriesAndArticlesThenASubcategoryInsideIt() {
        openKb()
        tap(R.id.rv_kb_categories, "Orders")
        at(R.id.kus_kb_sub_category_dest)
        // Expected order: the Orders description row, then the Refunds subcategory, then the two
        // articles.
        shows(R.id.rv_sub_categories, "Placing and tracking orders", "Refunds", "Track your order", "Cancel an order")
        assertEquals("Orders", toolbarTitle())
        tap(R.id.rv_sub_categories, "Refunds")
        assertTrue(waitFor { toolbarTitle() == "Refunds" })
        // A blank description adds no row.
        shows(R.id.rv_sub_categories, "Cancel an order")
        // Back must return to the Orders category, shown by its toolbar title.
        activity.onBackPressed()
        assertTrue(waitFor { toolbarTitle() == "Orders" })
    }

    @Test
    fun anArticleOpensFromACategoryAndFromSearchResults() {
        openKb()
        tap(R.id.rv_kb_categories, "Orders")
        tap(R.id.rv_sub_categories, "Track your order")
        at(R.id.kus_kb_article_dest)
        assertTrue(waitFor { text(R.id.article_title) == "Track your order" })
        assertEquals("Open Orders and tap the order to see where it is.", text(R.id.article_body))
        activity.onBackPressed()
        at(R.id.kus_kb_sub_category_dest)
        // performIdentifierAction fires the search menu item as a tap would.
        view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.kb_search, 0)
        at(R.id.kus_kb_search_dest)
        search("password")
        tap(R.id.rv_search_articles, "Reset your password")
        assertTrue(waitFor { text(R.id.article_body) == "Tap Forgot password on the login screen." })
    }

    @Test
    fun aSearchShowsResultsNoneOrTheNoNetworkView() {
        openKb()
        click(R.id.search_bar)
        at(R.id.kus_kb_search_dest)
        assertFalse(view<View>(R.id.kus_bottom_navigation_view).isShown)
        search("order")
        shows(R.id.rv_search_articles, "Track your order", "Cancel an order")
        // No article matches this term, so the empty search view must show while the results list
        // and the no-network view stay hidden.
        search("zzz")
        assertTrue(shown(R.id.empty_search_view))
        assertEquals("No results", text(R.id.empty_title))
        assertFalse(view<View>(R.id.rv_search_articles).isShown)
        assertFalse(view<View>(R.id.no_network_view).isShown)

        // The network goes down: the host no longer resolves.
        activity.onBackPressed()
        // After startUi points at this host, a failed search must show the no-network view rather
        // than the empty view.
        startUi(backend, url = "http://kus-offline.invalid/")
        click(R.id.search_button)
        at(R.id.kus_kb_search_dest)
        search("order")
        assertTrue(shown(R.id.no_network_view))
        assertFalse(view<View>(R.id.empty_search_view).isShown)
    }

    @Test
    fun closeFinishesTheActivityFromTheRootAndInnerScreens() {
        openKb()
        // Closing from the root uses the min view. The inner screens use the toolbar's close_chat
        // item, and each relaunch gives a fresh activity.
        click(R.id.min)
        assertTrue(activity.isFinishing)
        activity = launchMain().get()
        tap(R.id.rv_kb_categories, "Account")
        at(R.id.kus_kb_sub_category_dest)
        // performIdentifierAction returns true only when the item's action was handled.
        assertTrue(view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.close_chat, 0))
        assertTrue(activity.isFinishing)
        activity = launchMain().get()
        click(R.id.search_button)
        at(R.id.kus_kb_search_dest)
        assertTrue(view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.close_chat, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anEmptyCategoryShowsNoArticlesAndAnUnreachableRootANetworkError() {
        // Emptying Account's positions leaves it with no articles.
        openKb { it.getAsJsonObject("cat-account").add("positions", JsonArray()) }
        tap(R.id.rv_kb_categories, "Account")
        assertTrue(shown(R.id.empty_search_view))
        assertEquals("No articles", text(R.id.empty_title))
        assertFalse(view<View>(R.id.empty_description).isShown)
        // The only remaining row is the Account category's description.
        shows(R.id.rv_sub_categories, "Your account and payments")

        startUi(backend, url = "http://kus-offline.invalid/")
        val core = DranebexCore.getInstance()
        // The root view model is built directly from the core's providers, so its fetch goes to
        // the unreachable host.
        val viewModel = KusKbRootCategoryViewModel(core.kusKbProvider(), core.kusChatProvider())
        // Each LiveData gets an empty observer so it stays active and computes its value.
        viewModel.categories.observeForever {}
        viewModel.noResult.observeForever {}
        viewModel.networkError.observeForever {}
        assertTrue(waitFor { viewModel.networkError.value == true })
        // A network failure must not also be reported as an empty result.
        assertEquals(false, viewModel.noResult.value)
    }
}
