package com.dranebex.core.models

/**
 * A document with one data entry, and the entries it includes.
 */
data class KusObjectBaseModel(
    val data: KusModel? = null,
    val included: List<KusModel>? = null,
)
