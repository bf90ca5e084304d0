/*
 * Holds the sub-category screen's three ways out: deeper into a child category, which reuses this
 * same destination with a new categoryId; to an article; or to search, which carries no arguments.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranebex.ui.R

/**
 * The actions of kus_kb_sub_category_dest (kus_kb_nav_graph).
 */
class KusKbSubCategoryFragmentDirections private constructor() {
    /**
     * Its bundle feeds KusKbSubCategoryFragmentArgs.fromBundle on the next screen, which throws
     * unless categoryId is present and non-null.
     */
    private data class ActionFromSubCategoryToSubCategory(
        val categoryId: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_from_sub_category_to_sub_category

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("categoryId", this.categoryId)
            return result
        }
    }

    private data class ActionFromSubCategoryToArticle(
        val articleId: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_from_sub_category_to_article

        override fun getArguments(): Bundle {
            val result = Bundle()
            // articleId is the key the article screen reads; with any other key it would fetch an
            // empty id.
            result.putString("articleId", this.articleId)
            return result
        }
    }

    /**
     * These are the public entry points; callers get only NavDirections, and equal ids give equal
     * directions.
     */
    companion object {
        /**
         * Opens kus_kb_sub_category_dest again for the subcategory [categoryId].
         */
        fun actionFromSubCategoryToSubCategory(categoryId: String): NavDirections =
            ActionFromSubCategoryToSubCategory(categoryId)

        /**
         * Opens kus_kb_article_dest for [articleId].
         */
        fun actionFromSubCategoryToArticle(articleId: String): NavDirections =
            ActionFromSubCategoryToArticle(articleId)

        /**
         * Opens kus_kb_search_dest.
         */
        fun actionFromSubCategoryToSearch(): NavDirections =
            ActionOnlyNavDirections(R.id.action_from_sub_category_to_search)
    }
}
