package com.dranebex.ui.utils.extensions

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Joins the bottom bar to one navigation host per graph of [navGraphs] (graph resource to its
 * start arguments), each keeping its own back stack: selecting an item shows the host of the
 * graph whose id is the item's id and hides the others; selecting it again returns to its start.
 * A deep link in [intent] selects the graph that handles it.
 * @return The NavController of the graph shown, updated on each switch.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphs: Map<Int, Bundle?>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    // Holds the controller of the host shown now. Observers get the latest value.
    val selectedNavController = MutableLiveData<NavController>()
    // Graph id (= item id) to the tag of its host.
    val tags = mutableMapOf<Int, String>()
    // A host put in the container before (the disabled screen's, restored after a retry) goes.
    fragmentManager.findFragmentById(containerId)?.takeIf { it.tag?.startsWith(TAG) != true }?.let {
        // commitNow finishes the removal before hosts are looked up by tag and added below.
        fragmentManager.beginTransaction().remove(it).commitNow()
    }
    // Tags come from the map's iteration order. That order must stay the same across recreation,
    // or restored hosts are matched to the wrong tags.
    navGraphs.entries.forEachIndexed { index, (graph, arguments) ->
        val tag = "$TAG$index"
        // A host is added detached, so that its view is created only when it is shown.
        val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(graph, arguments).also {
                // commitNow, because the host's navController and graph are read right after this.
                fragmentManager.beginTransaction().add(containerId, it, tag).detach(it).commitNow()
            }
        // The graph's id, not its resource id, is the key that menu item ids must match.
        val graphId = host.navController.graph.id
        tags[graphId] = tag
        val transaction = fragmentManager.beginTransaction()
        if (selectedItemId == graphId) {
            selectedNavController.value = host.navController
            transaction.attach(host).setPrimaryNavigationFragment(host)
        } else {
            transaction.detach(host)
        }
        transaction.commitNow()
        // The item listener is not set yet, so changing the selection here fires nothing. If
        // several graphs handle the link, the last one wins.
        if (host.navController.handleDeepLink(intent) && selectedItemId != graphId) {
            selectedItemId = graphId
        }
    }

    // Read after the loop so that a selection moved by a deep link is included.
    var selectedTag = tags[selectedItemId]
    setOnItemSelectedListener { item ->
        val tag = tags[item.itemId]
        // Returning false leaves the current item selected. An item with no graph is refused.
        when {
            // A transaction after the state is saved would be lost.
            fragmentManager.isStateSaved || tag == null -> false
            tag == selectedTag -> true
            else -> {
                val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment
                val transaction = fragmentManager.beginTransaction()
                    .attach(host)
                    .setPrimaryNavigationFragment(host)
                // Every other host is detached, so after this commit only one host is attached.
                tags.values.filter { it != tag }.forEach { other ->
                    fragmentManager.findFragmentByTag(other)?.let { transaction.detach(it) }
                }
                // A plain commit, as this runs inside a selection callback. Reordering lets the
                // attach and the detaches run as one optimized step.
                transaction.setReorderingAllowed(true).commit()
                selectedTag = tag
                selectedNavController.value = host.navController
                true
            }
        }
    }
    // Reselecting pops the host's stack back to its start destination and keeps the start itself.
    // With no host for the item, nothing happens.
    setOnItemReselectedListener { item ->
        val host = fragmentManager.findFragmentByTag(tags[item.itemId]) as NavHostFragment?
        host?.navController?.let { it.popBackStack(it.graph.startDestination, false) }
    }
    return selectedNavController
}

/**
 * Prefix of every host tag. The check at the start uses it to tell these hosts from other
 * fragments in the container.
 */
private const val TAG = "kusBottomNavigation#"
