package com.dranebex.core.models.pubnub

/**
 * An event published on a customer channel, told apart by its [eventType].
 */
data class KusPubnubMessageEvent(
    val eventType: String? = null,
)
