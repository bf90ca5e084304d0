package com.dranebex.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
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

/**
 * Stands a blank fragment in for a screen whose class is not in the build yet (the screens of
 * issues 7-9), so that the navigation around it can be seen. Once a screen is built, it is used.
 */
class KusMissingScreenFactory : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment = try {
        super.instantiate(classLoader, className)
    } catch (e: Fragment.InstantiationException) {
        Fragment()
    }
}

/** Puts a [KusMissingScreenFactory] in every activity before it is created. */
private object KusMissingScreens : Application.ActivityLifecycleCallbacks {
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        (activity as? FragmentActivity)?.supportFragmentManager?.fragmentFactory = KusMissingScreenFactory()
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

/** Makes screens not built yet stand in blank in every activity created from now on. */
fun standInMissingScreens() = RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(KusMissingScreens)

/** Starts the UI against [backend], as a host app does (screens not built yet stand in blank). */
fun startUi(backend: KusBackend, hideNewConversationButton: Boolean = false, url: String = backend.url) {
    standInMissingScreens()
    val core = DranebexCoreOptions.Builder().setHostDomain(url).setLogLevel(KusLogOptions.KusLogOptionErrors).build()
    val result = Dranebex.init(RuntimeEnvironment.getApplication(), backend.apiKey, DranebexOptions(core, hideNewConversationButton))
    assertTrue(result is KusResult.Success)
}

/** Runs the main looper until [done] holds (at most [seconds]). */
fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
    val until = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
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
    val controller = Robolectric.buildActivity(KusMainActivity::class.java, intent).setup()
    assertTrue("no destination shown", waitFor { controller.get().destination != null })
    return controller
}
