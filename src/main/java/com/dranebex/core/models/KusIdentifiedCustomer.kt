package com.dranebex.core.models

/**
 * The tracking identity of an identified customer.
 */
data class KusIdentifiedCustomer(
    var id: String? = null,
    var customerId: String? = null,
    var rawJson: Any? = null,
)
