package com.dranebex.core.models.chat

/**
 * A user of the chat: an agent, the team or the customer.
 */
data class KusUser(
    val id: String? = null,
)
