package com.dranebex.core.providers

import com.dranebex.core.models.chat.KusUser

/**
 * A chat notification to show: the message text [displayText] of the conversation
 * [conversationId], from [user] (shown with its name and avatar when it has both).
 */
data class KusPushNotification(
    val conversationId: String,
    val displayText: String,
    val user: KusUser? = null,
)
