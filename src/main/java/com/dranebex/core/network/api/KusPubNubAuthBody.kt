package com.dranebex.core.network.api

/**
 * The body of the PubNub authorisation request: [authorize] true asks for access.
 */
data class KusPubNubAuthBody(val authorize: Boolean)
