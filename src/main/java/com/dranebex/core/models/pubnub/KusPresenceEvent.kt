package com.dranebex.core.models.pubnub

/**
 * The customer's presence while the chat screen is open.
 */
enum class KusPresenceEvent {
    /**
     * The chat screen reports ONLINE while it is open and OFFLINE once it closes.
     */
    ONLINE,
    OFFLINE,
}
