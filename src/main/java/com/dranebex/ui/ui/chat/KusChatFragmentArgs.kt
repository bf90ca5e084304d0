/*
 * Carries the chat screen's two optional arguments into and out of a Bundle under the keys
 * conversationId and defaultMessage.
 */
package com.dranebex.ui.ui.chat

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The arguments of kus_chat_screen_dest (kus_chat_nav_graph); a null [conversationId] stands for a
 * new conversation.
 */
data class KusChatFragmentArgs(
    val conversationId: String? = null,
    val defaultMessage: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Both keys are always written, including a null value, so fromBundle finds them present.
        result.putString("conversationId", this.conversationId)
        result.putString("defaultMessage", this.defaultMessage)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusChatFragmentArgs {
            bundle.setClassLoader(KusChatFragmentArgs::class.java.classLoader)
            val __conversationId: String?
            if (bundle.containsKey("conversationId")) {
                __conversationId = bundle.getString("conversationId")
            } else {
                __conversationId = null
            }
            val __defaultMessage: String?
            if (bundle.containsKey("defaultMessage")) {
                __defaultMessage = bundle.getString("defaultMessage")
            } else {
                __defaultMessage = null
            }
            return KusChatFragmentArgs(__conversationId, __defaultMessage)
        }
    }
}
