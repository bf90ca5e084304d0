package com.dranebex.core.models.chat

/**
 * The read receipt published on a conversation's meta channel.
 */
data class KusReadReceipt(val eventType: String = "read")
