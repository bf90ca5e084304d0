package com.dranebex.core.models.chat

/**
 * The body that submits a satisfaction [rating] or the [answer] to its follow-up question (an
 * unset one is not sent).
 */
data class KusSatisfactionNetworkPostBody(val rating: Int? = null, val answer: String? = null)
