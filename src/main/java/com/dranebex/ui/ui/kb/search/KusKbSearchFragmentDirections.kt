/*
 * One action, opening an article from search: the article id travels in the bundle under
 * articleId, the key the article screen reads, and a missing key there falls back to an empty id.
 */
package com.dranebex.ui.ui.kb.search

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dranebex.ui.R

/**
 * The actions of kus_kb_search_dest (kus_kb_nav_graph).
 */
class KusKbSearchFragmentDirections private constructor() {
    private data class ActionOpenArticle(
        val articleId: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_open_article

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("articleId", this.articleId)
            return result
        }
    }

    companion object {
        /**
         * Opens kus_kb_article_dest for [articleId].
         */
        fun actionOpenArticle(articleId: String): NavDirections = ActionOpenArticle(articleId)
    }
}
