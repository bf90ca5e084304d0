package com.dranebex.core.models

/**
 * A data entry of a document: its [type], [id], [attributes] (read into the model of that type)
 * and [relationships].
 */
data class KusModel(
    val type: KusModelType,
    val id: String,
    val attributes: Any? = null,
    val relationships: KusRelationships? = null,
)

/**
 * The relationships of a data entry that the core reads.
 */
data class KusRelationships(
    val customer: KusRelationship? = null,
    val kb: KusRelationship? = null,
    val brand: KusRelationship? = null,
    val mergedTo: KusRelationship? = null,
)

/**
 * A to-one relationship: `{"data": {"type", "id"}}`.
 */
data class KusRelationship(val data: KusRelationshipData? = null) {
    /**
     * The entry the relationship points at.
     */
    data class KusRelationshipData(val type: String? = null, val id: String? = null)
}
