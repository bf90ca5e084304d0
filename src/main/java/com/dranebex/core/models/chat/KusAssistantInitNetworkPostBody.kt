package com.dranebex.core.models.chat

/**
 * The body that fetches an assistant.
 */
data class KusAssistantInitNetworkPostBody(val assistantId: String)
