/*
 * Builds the navigation directions the chat screen can take. Each factory in the companion returns
 * a private data class holding the action's arguments. getArguments packs these into a Bundle
 * under the argument names. The one action without arguments uses ActionOnlyNavDirections. Because
 * the directions are data classes, two with equal arguments compare equal.
 */
package com.dranebex.ui.ui.chat

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.ui.R
import java.io.Serializable

/**
 * The actions of kus_chat_screen_dest (kus_chat_nav_graph).
 */
class KusChatFragmentDirections private constructor() {
    /**
     * Both arguments are required strings, written under conversationId and imageUrl;
     * KusLargeImageViewerFragment reads only imageUrl.
     */
    private data class ActionShowLargeImageviewer(
        val conversationId: String,
        val imageUrl: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_show_large_imageviewer

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("conversationId", this.conversationId)
            result.putString("imageUrl", this.imageUrl)
            return result
        }
    }

    /**
     * Both arguments may be null and are still written under their keys, so the destination always
     * finds conversationId and eventCode present; a null conversationId opens the chat as a new
     * conversation, as KusChatFragmentArgs reads it.
     */
    private data class ActionOpenNewConversation(
        val conversationId: String? = null,
        val eventCode: String? = null
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_open_new_conversation

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("conversationId", this.conversationId)
            result.putString("eventCode", this.eventCode)
            return result
        }
    }

    /**
     * This is the only argument that is not a string; a Bundle can take it only as a Parcelable or
     * a Serializable.
     */
    private data class ShowMLLBottomSheet(
        val mllChild: KusMLLChild
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showMLLBottomSheet

        override fun getArguments(): Bundle {
            val result = Bundle()
            // The type is checked by reflection when the arguments are built. Parcelable wins if
            // KusMLLChild implements both. With neither, navigating throws
            // UnsupportedOperationException at run time, not at compile time.
            if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
                result.putParcelable("mllChild", this.mllChild as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
                result.putSerializable("mllChild", this.mllChild as Serializable)
            } else {
                throw UnsupportedOperationException(
                    KusMLLChild::class.java.name + " must implement Parcelable or Serializable or must be an Enum."
                )
            }
            return result
        }
    }

    /**
     * articleId is required and knowledgeBaseId optional; a null knowledgeBaseId is still written
     * under its key.
     */
    private data class ShowKbDeflectArticle(
        val articleId: String,
        val knowledgeBaseId: String? = null
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showKbDeflectArticle

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("articleId", this.articleId)
            result.putString("knowledgeBaseId", this.knowledgeBaseId)
            return result
        }
    }

    /**
     * KusEndChatBottomSheetFragment reads conversationId with a non-null assertion, which this
     * non-null field always satisfies.
     */
    private data class ShowEndChatBottomSheet(
        val conversationId: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showEndChatBottomSheet

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("conversationId", this.conversationId)
            return result
        }
    }

    /**
     * These are five required strings, each written under its own name; an empty answerText is
     * passed as it is, since nothing here checks the values.
     */
    private data class ShowSatisfactionResponseBottomSheet(
        val ratingId: String,
        val questionId: String,
        val questionPrompt: String,
        val conversationId: String,
        val answerText: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showSatisfactionResponseBottomSheet

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("ratingId", this.ratingId)
            result.putString("questionId", this.questionId)
            result.putString("questionPrompt", this.questionPrompt)
            result.putString("conversationId", this.conversationId)
            result.putString("answerText", this.answerText)
            return result
        }
    }

    /**
     * The factories are the only way to build these directions, since the classes are private.
     * Each one only wraps its arguments, and the navigation graph maps each action id to its
     * destination.
     */
    companion object {
        /**
         * Opens kus_large_image_viewer_dest with the image at [imageUrl].
         */
        fun actionShowLargeImageviewer(conversationId: String, imageUrl: String): NavDirections =
            ActionShowLargeImageviewer(conversationId, imageUrl)

        /**
         * Replaces this chat with kus_chat_screen_dest for [conversationId]; null opens a new
         * conversation.
         */
        fun actionOpenNewConversation(
            conversationId: String? = null,
            eventCode: String? = null
        ): NavDirections = ActionOpenNewConversation(conversationId, eventCode)

        /**
         * Opens kus_mll_bottom_sheet_dest with the children of [mllChild].
         */
        fun showMLLBottomSheet(mllChild: KusMLLChild): NavDirections = ShowMLLBottomSheet(mllChild)

        /**
         * Opens kus_kb_deflect_article_dest with the deflected article.
         */
        fun showKbDeflectArticle(articleId: String, knowledgeBaseId: String? = null): NavDirections =
            ShowKbDeflectArticle(articleId, knowledgeBaseId)

        /**
         * Opens kus_end_chat_bottom_sheet_dest for [conversationId].
         */
        fun showEndChatBottomSheet(conversationId: String): NavDirections =
            ShowEndChatBottomSheet(conversationId)

        /**
         * Opens kus_satisfaction_response_bottom_sheet_dest with the follow-up question.
         */
        fun showSatisfactionResponseBottomSheet(
            ratingId: String,
            questionId: String,
            questionPrompt: String,
            conversationId: String,
            answerText: String
        ): NavDirections = ShowSatisfactionResponseBottomSheet(
            ratingId, questionId, questionPrompt, conversationId, answerText
        )

        /**
         * Opens kus_satisfaction_confirmation_bottom_sheet_dest.
         */
        fun Showsatisfactionconfirmation(): NavDirections =
            ActionOnlyNavDirections(R.id.Showsatisfactionconfirmation)
    }
}
