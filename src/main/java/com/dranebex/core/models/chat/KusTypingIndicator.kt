package com.dranebex.core.models.chat

/**
 * The typing status of a user in a conversation.
 */
data class KusTypingIndicator(
    val conversationId: String? = null,
    val userId: String? = null,
    val status: KusTypingStatus = KusTypingStatus.TYPING_UNKNOWN,
)
