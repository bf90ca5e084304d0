package com.dranebex.core.models.chat

import com.squareup.moshi.Json

/**
 * Who sent a message: the customer ("in") or an agent or the assistant ("out").
 */
enum class KusChatMessageDirection {
    /**
     * The JSON carries "in" and "out"; the constant names never appear in it.
     */
    @Json(name = "in") CUSTOMER,
    @Json(name = "out") AGENT,
}
