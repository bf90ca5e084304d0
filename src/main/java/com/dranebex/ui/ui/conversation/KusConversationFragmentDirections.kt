/*
 * Builds the navigation actions from the conversation list, each pairing an action id with its
 * arguments bundle.
 */
package com.dranebex.ui.ui.conversation

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dranebex.ui.R

/**
 * The actions of kus_conversation_dest (kus_chat_nav_graph).
 */
class KusConversationFragmentDirections private constructor() {
    private data class ActionOpenConversation(
        val conversationId: String? = null,
        val defaultMessage: String? = null
    ) : NavDirections {
        /**
         * Navigating uses this id, which must be an action defined on the current destination.
         */
        override fun getActionId(): Int = R.id.action_open_conversation

        override fun getArguments(): Bundle {
            val result = Bundle()
            // Both keys are put even when null, so a null id reaches the chat screen as a key with
            // a null value.
            result.putString("conversationId", this.conversationId)
            result.putString("defaultMessage", this.defaultMessage)
            return result
        }
    }

    companion object {
        /**
         * Opens kus_chat_screen_dest; a null [conversationId] opens a new conversation.
         */
        fun actionOpenConversation(
            conversationId: String? = null,
            defaultMessage: String? = null
        ): NavDirections = ActionOpenConversation(conversationId, defaultMessage)
    }
}
