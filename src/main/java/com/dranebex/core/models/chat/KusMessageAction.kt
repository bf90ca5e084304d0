package com.dranebex.core.models.chat

/**
 * A choice offered by an assistant: the [displayText] shown and sent, and its [value].
 */
data class KusMessageAction(
    val displayText: String,
    val value: String,
)
