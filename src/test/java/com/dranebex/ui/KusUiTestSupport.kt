/*
 * Shared helpers that bring the UI up against a local backend and drive Robolectric's main looper
 * until asynchronous work has settled. startUi initialises Dranebex the way a host app does.
 * waitFor repeatedly idles the main looper until a condition holds. launchMain builds
 * KusMainActivity, then uses waitFor with the destination extension to wait until navigation shows
 * a screen.
 */
package com.dranebex.ui

import android.content.Intent
import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.dranebex.backend.KusBackend
import com.dranebex.core.DranebexCoreOptions
import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.log.KusLogOptions
import com.dranebex.ui.activities.KusMainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the UI against [backend], as a host app does. */
fun startUi(backend: KusBackend, hideNewConversationButton: Boolean = false, url: String = backend.url) {
    // Only errors are logged. The host domain points the core at the backend's url unless a test
    // passes another.
    val core = DranebexCoreOptions.Builder().setHostDomain(url).setLogLevel(KusLogOptions.KusLogOptionErrors).build()
    val result = Dranebex.init(RuntimeEnvironment.getApplication(), backend.apiKey, DranebexOptions(core, hideNewConversationButton))
    // Init reports failure as a KusResult instead of throwing, so the test asserts success here to
    // stop early.
    assertTrue(result is KusResult.Success)
}

/** Runs the main looper until [done] holds (at most [seconds]). */
fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
    // The deadline is in milliseconds. With the default of 10 seconds it lies 10000 ms after now.
    val until = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < until) {
        // Idling runs the queued main-looper tasks. The short sleep lets background threads, such
        // as network calls, post their results.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // One last idle after the loop, then done is checked again, so a condition that became true at
    // the deadline still counts.
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** The destination KusMainActivity shows. */
val KusMainActivity.destination: Int?
    get() = (supportFragmentManager.primaryNavigationFragment as? NavHostFragment)?.navController?.currentDestination?.id

/** Launches KusMainActivity with [extras] and waits until it shows a destination. */
fun launchMain(vararg extras: Pair<String, String>): ActivityController<KusMainActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), KusMainActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    // setup() takes the activity through create, start and resume and makes it visible.
    val controller = Robolectric.buildActivity(KusMainActivity::class.java, intent).setup()
    // The first destination can appear after setup returns, so the helper waits for it and fails
    // the test with a message if none shows.
    assertTrue("no destination shown", waitFor { controller.get().destination != null })
    return controller
}
