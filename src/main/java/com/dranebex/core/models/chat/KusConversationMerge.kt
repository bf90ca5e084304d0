package com.dranebex.core.models.chat

/**
 * The real-time event telling that a conversation was merged into another.
 */
data class KusConversationMerge(val data: KusConversationMergeData? = null)

/**
 * The conversations of a merge: [sourceConversationId] was merged into [targetConversationId].
 */
data class KusConversationMergeData(
    val sourceConversationId: String? = null,
    val targetConversationId: String? = null,
)
