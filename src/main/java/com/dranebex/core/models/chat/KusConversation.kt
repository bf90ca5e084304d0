package com.dranebex.core.models.chat

/**
 * A conversation of the customer.
 */
data class KusConversation(
    val id: String,
)
