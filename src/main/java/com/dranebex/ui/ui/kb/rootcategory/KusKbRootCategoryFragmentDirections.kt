/*
 * Each destination action pairs a graph action id with the bundle that action carries. The
 * companion gives callers only the NavDirections interface, so the private classes are the one
 * place that fixes the argument keys.
 */
package com.dranebex.ui.ui.kb.rootcategory

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranebex.ui.R

/**
 * The actions of kus_kb_root_category_dest (kus_kb_nav_graph).
 */
class KusKbRootCategoryFragmentDirections private constructor() {
    /**
     * Being a data class, two actions for the same id compare equal.
     */
    private data class ActionFromCategoryToSubCategory(
        val categoryId: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_from_category_to_sub_category

        override fun getArguments(): Bundle {
            val result = Bundle()
            // The key must be categoryId, the name KusKbSubCategoryFragmentArgs.fromBundle reads;
            // any other name makes that lookup throw.
            result.putString("categoryId", this.categoryId)
            return result
        }
    }

    private data class ActionFromCategoryToArticle(
        val articleId: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_from_category_to_article

        override fun getArguments(): Bundle {
            val result = Bundle()
            // articleId is the key KusKbArticleFragment reads; with any other key that screen
            // would fetch an empty id.
            result.putString("articleId", this.articleId)
            return result
        }
    }

    companion object {
        /**
         * Opens kus_kb_sub_category_dest for [categoryId].
         */
        fun actionFromCategoryToSubCategory(categoryId: String): NavDirections =
            ActionFromCategoryToSubCategory(categoryId)

        /**
         * Opens kus_kb_article_dest for [articleId].
         */
        fun actionFromCategoryToArticle(articleId: String): NavDirections =
            ActionFromCategoryToArticle(articleId)

        /**
         * Opens kus_kb_search_dest.
         */
        fun actionFromCategoryToSearch(): NavDirections =
            ActionOnlyNavDirections(R.id.action_from_category_to_search)
    }
}
