package com.dranebex.core.models.chat

/**
 * The satisfaction form of a conversation.
 */
data class KusSatisfaction(
    val id: String,
)
