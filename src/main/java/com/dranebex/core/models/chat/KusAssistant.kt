package com.dranebex.core.models.chat

/**
 * A chat assistant: the [dialog] and [node] it starts at and the [initialMessages] it opens a
 * conversation with.
 */
data class KusAssistant(
    var id: String = "",
    val dialog: String? = null,
    val node: String? = null,
    val initialMessages: List<Any>? = null,
    var rawJson: Any? = null,
)
