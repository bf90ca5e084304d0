/*
 * Carries the conversation screen's two arguments to and from a Bundle. `fromBundle` fills in
 * defaults for keys that are absent, and `toBundle` writes both keys back under the same names.
 */
package com.dranebex.ui.ui.conversation

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The arguments of kus_conversation_dest (kus_chat_nav_graph): the launch extras of
 * KusMainActivity.
 */
data class KusConversationFragmentArgs(
    val openConversationWithId: String = "",
    val openNewConversationWithDefaultMessage: String? = null
) : NavArgs {
    /**
     * Both keys are always written, the default-message key even when its value is null.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("openConversationWithId", this.openConversationWithId)
        result.putString(
            "openNewConversationWithDefaultMessage",
            this.openNewConversationWithDefaultMessage
        )
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusConversationFragmentArgs {
            // Sets the class loader so the bundle's contents unmarshal with this library's
            // classes.
            bundle.setClassLoader(KusConversationFragmentArgs::class.java.classLoader)
            val __openConversationWithId: String?
            if (bundle.containsKey("openConversationWithId")) {
                __openConversationWithId = bundle.getString("openConversationWithId")
                // A key that is present but null is rejected, while a missing key falls back to
                // "". So a bundle without the key gives `openConversationWithId` = "".
                if (__openConversationWithId == null) {
                    throw IllegalArgumentException(
                        "Argument \"openConversationWithId\" is marked as non-null but was passed a null value."
                    )
                }
            } else {
                __openConversationWithId = ""
            }
            val __openNewConversationWithDefaultMessage: String?
            if (bundle.containsKey("openNewConversationWithDefaultMessage")) {
                // A null value here is accepted, since this argument may be null.
                __openNewConversationWithDefaultMessage =
                    bundle.getString("openNewConversationWithDefaultMessage")
            } else {
                __openNewConversationWithDefaultMessage = null
            }
            return KusConversationFragmentArgs(
                __openConversationWithId,
                __openNewConversationWithDefaultMessage
            )
        }
    }
}
