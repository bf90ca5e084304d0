package com.dranebex.core.models.chat

/**
 * A user of the chat: an agent, the team or the customer.
 */
data class KusUser(
    var id: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    var rawJson: Any? = null,
)
