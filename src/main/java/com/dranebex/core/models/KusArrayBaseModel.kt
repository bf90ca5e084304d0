package com.dranebex.core.models

/**
 * A document with a list of data entries, and the entries it includes.
 */
data class KusArrayBaseModel(
    val data: List<KusModel>? = null,
    val included: List<KusModel>? = null,
)
