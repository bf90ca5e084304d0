package com.dranebex.ui.model

import com.dranebex.ui.R

/**
 * A top-level screen of KusMainActivity: its navigation graph and its bottom-bar item, whose id
 * is the graph's id.
 * @param navigationId The navigation graph resource.
 * @param bottomViewId The bottom-bar item (and graph) id.
 */
enum class KusDestination(val navigationId: Int, val bottomViewId: Int) {
    /** The knowledge base. */
    KB(R.navigation.kus_kb_nav_graph, R.id.kus_kb_nav_graph),

    /** The conversation list and chat. */
    CHAT(R.navigation.kus_chat_nav_graph, R.id.kus_chat_nav_graph),

    /** The screen shown when chat is disabled or cannot be read. */
    DISABLED(R.navigation.kus_disabled_nav_graph, R.id.kus_disabled_nav_graph),
}
