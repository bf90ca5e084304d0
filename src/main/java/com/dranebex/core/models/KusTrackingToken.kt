package com.dranebex.core.models

/**
 * The tracking token that identifies the customer's device to the service.
 */
data class KusTrackingToken(
    var id: String? = null,
    val token: String? = null,
    var customerId: String? = null,
    var rawJson: Any? = null,
)
