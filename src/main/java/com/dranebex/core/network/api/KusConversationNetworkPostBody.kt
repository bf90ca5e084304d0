package com.dranebex.core.network.api

/**
 * The body that creates a conversation, in the [brand] the options or chat settings name (omitted
 * when null).
 */
data class KusConversationNetworkPostBody(val brand: String? = null)
