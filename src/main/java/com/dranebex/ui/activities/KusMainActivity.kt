/*
 * Chooses and opens the first screen of the UI module, then keeps the bottom navigation bar and
 * its chat badge in step with navigation. On a fresh start or after state restore, setupNavigation
 * asks the chat provider for chat availability and settings. From these and the intent extras it
 * picks KB or chat as the start, with or without the bottom bar. With the bar, each tab has its
 * own NavController, exposed as LiveData, and a destination listener shows the bar only on the
 * top-level screens. Without the bar, one NavHostFragment is placed in the container. chatProvider
 * must be set in onCreate before setupNavigation reads it.
 */
package com.dranebex.ui.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment

import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusWidgetType
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusActivityMainBinding
import com.dranebex.ui.model.KusDestination
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.setupWithNavController
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.helpers.KusLocalization

import kotlinx.coroutines.launch

/**
 * The main activity for the Dranebex UI module.
 */
class KusMainActivity : AppCompatActivity() {
    /**
     * Built only when openNavigation takes the path without the bottom bar; each such call
     * replaces it.
     */
    private lateinit var finalHost: NavHostFragment

    /**
     * Stays null until the bottom bar is set up, so up navigation before then reports false.
     */
    private var currentNavController: LiveData<NavController>? = null

    private lateinit var binding: KusActivityMainBinding

    /**
     * Runs while the activity is constructed, before onCreate and any layout inflation.
     */
    init {
        KusLocalization.updateConfig(this)
    }

    private lateinit var chatProvider: KusChatProvider

    /**
     * Called when the activity is starting.
     * @param savedInstanceState The saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding =
            KusActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        chatProvider = DranebexCore.getInstance().kusChatProvider()
        // On recreation, onRestoreInstanceState runs setupNavigation instead, so it runs once per
        // creation.
        if (savedInstanceState == null) setupNavigation()
        lifecycle.addObserver(KusActivityDetector(chatProvider))
    }

    /**
     * Called after the activity's saved state has been restored.
     * @param savedInstanceState The saved instance state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupNavigation()
    }

    /**
     * Sets up the navigation.
     */
    private fun setupNavigation() {
        // The provider calls run in a coroutine tied to the activity lifecycle, which is cancelled
        // if the activity is destroyed.
        lifecycleScope.launch {
            val result = chatProvider.isChatAvailable().dataOrNull
            val appWidgetSettings = chatProvider.getChatSettings().dataOrNull
            // A failed availability call, a KUS_DISABLED result or missing settings all open the
            // disabled screen.
            if (result != null && result != KusChatAvailability.KUS_DISABLED && appWidgetSettings != null) {
                val arguments = intent.extras
                // A missing extra becomes DEFAULT and then the widget type from settings; a
                // settings value of CHAT_KB with no conversation id opens the KB tab with the bar.
                var widgetType =
                    arguments?.getString("widget_type") ?: KusWidgetType.DEFAULT.name
                if (widgetType == KusWidgetType.DEFAULT.name) {
                    widgetType = appWidgetSettings.widgetType.name
                }
                val conversationId = arguments?.getString("openConversationWithId")
                // A widget type name matching none of the three branches opens no screen.
                when {
                    widgetType == KusWidgetType.CHAT_KB.name -> {
                        // A blank conversation id counts as absent.
                        if (conversationId.isNullOrBlank()) {
                            openNavigation(KusDestination.KB, arguments, true)
                        } else {
                            openNavigation(KusDestination.CHAT, arguments, true)
                        }
                    }
                    // CHAT_ONLY always opens chat without the bar, whatever the extras hold.
                    widgetType == KusWidgetType.CHAT_ONLY.name -> openNavigation(KusDestination.CHAT, arguments, false)
                    widgetType == KusWidgetType.KB_ONLY.name -> {
                        // KB_ONLY hides the bar, but a conversation id still opens chat.
                        if (conversationId.isNullOrBlank()) {
                            openNavigation(KusDestination.KB, arguments, false)
                        } else {
                            openNavigation(KusDestination.CHAT, arguments, false)
                        }
                    }
                }
            } else {
                openNavigation(KusDestination.DISABLED)
            }
        }
    }

    /**
     * Opens the navigation.
     * @param destination The destination of navigation (KusDestination.)
     * @param bundle Optional arguments needed for fragments
     */
    private fun openNavigation(
        destination: KusDestination,
        bundle: Bundle? = null,
        shouldShowBottomNav: Boolean = true
    ) {
        try {
            // DISABLED always takes the single-host path, even though shouldShowBottomNav defaults
            // to true.
            if (destination != KusDestination.DISABLED && shouldShowBottomNav) {
                setupBottomNavigationBar(destination, bundle)
            } else {
                hideBottomNav()
                // The bundle becomes the start arguments of the graph named by the destination.
                finalHost = NavHostFragment.create(destination.navigationId, bundle)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_host_fragment_container, finalHost)
                    .setPrimaryNavigationFragment(finalHost)
                    .commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            // Failures are printed and logged at debug level, which shows only if the debug bit is
            // set.
            e.printStackTrace()
            KusLog.kusLogDebug("Exception while navigating to ${destination.name} $e")
        }
    }

    /**
     * Sets up the bottom navigation bar.
     * @param destination The destination of navigation (KusDestination.)
     * @param bundle Optional arguments needed for fragments
     */
    private fun setupBottomNavigationBar(
        destination: KusDestination,
        bundle: Bundle?
    ) {
        // The host fills the height above the bottom navigation view while the bar shows, so it
        // never covers the bar (a wrap height would shrink screens such as the chat to their content).
        val bar = binding.kusBottomNavigationView
        // Runs on every layout pass; with a visible bar 56 px high the margin becomes 56, and once
        // the bar is removed it becomes 0.
        bar.viewTreeObserver.addOnGlobalLayoutListener {
            val margin = if (bar.isVisible) bar.height else 0
            val host = binding.navHostFragmentContainer
            // Comparing first keeps each pass from requesting another layout.
            if ((host.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin != margin) {
                host.updateLayoutParams<CoordinatorLayout.LayoutParams> { bottomMargin = margin }
            }
        }

        // Both tabs receive the same intent bundle as their arguments.
        val controller =
            binding.kusBottomNavigationView.setupWithNavController(
                mapOf(
                    KusDestination.KB.navigationId to bundle,
                    KusDestination.CHAT.navigationId to bundle
                ),
                supportFragmentManager,
                R.id.nav_host_fragment_container,
                intent
            )
        currentNavController = controller

        controller.observe(this) { navController ->
            navController.removeOnDestinationChangedListener(navControllerDestListener)
            navController.addOnDestinationChangedListener(navControllerDestListener)
        }
        // Selecting the tab switches to the requested start destination.
        binding.kusBottomNavigationView.selectedItemId = destination.bottomViewId
        val badge = binding.kusBottomNavigationView.getOrCreateBadge(KusDestination.CHAT.bottomViewId)

        // Update the badge with the unread count
        DranebexCore.getInstance().kusChatProvider().observeUnreadCount().observe(this) { count ->
            badge.number = count
            // A count of 3 shows the number 3, and a count of 0 hides the badge.
            badge.isVisible = count > 0
        }
    }

    private val navControllerDestListener = object : NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(
            controller: NavController,
            destination: NavDestination,
            arguments: Bundle?
        ) {
            // The bar shows only on the conversation screen and the three KB screens; every other
            // destination hides it.
            when (destination.id) {
                R.id.kus_conversation_dest, R.id.kus_kb_root_category_dest, R.id.kus_kb_sub_category_dest, R.id.kus_kb_article_dest -> showBottomNav()
                else -> hideBottomNav()
            }
        }
    }

    /**
     * Pass the navigateUp event to [currentNavController]
     */
    override fun onSupportNavigateUp(): Boolean {
        // Returns false when no controller exists yet, so the event counts as unhandled.
        return currentNavController?.value?.navigateUp() ?: false
    }

    /**
     * Displays the bottom navigation.
     */
    private fun showBottomNav() {
        binding.kusBottomNavigationView.show()
    }

    /**
     * Hides the bottom navigation.
     */
    private fun hideBottomNav() {
        binding.kusBottomNavigationView.remove()
    }
}
