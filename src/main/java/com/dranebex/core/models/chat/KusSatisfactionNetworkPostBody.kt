package com.dranebex.core.models.chat

/**
 * The body that submits a satisfaction rating.
 */
data class KusSatisfactionNetworkPostBody(val rating: Int)
