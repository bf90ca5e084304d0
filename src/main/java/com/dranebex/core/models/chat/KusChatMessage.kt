package com.dranebex.core.models.chat

/**
 * A message of a conversation.
 */
data class KusChatMessage(
    val id: String,
)
