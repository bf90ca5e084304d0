package com.dranebex.core.models.chat

/**
 * The satisfaction form of a conversation: the [rating] asked with [ratingPrompt], and the
 * follow-up [question] with the customer's [answer]. [timetoken] is its real-time timetoken and
 * [rawJson] the whole document, published again when the customer rates.
 */
data class KusSatisfaction(
    var id: String = "",
    val rating: Int? = null,
    val ratingPrompt: String? = null,
    val question: KusSatisfactionQuestion? = null,
    val answer: KusSatisfactionAnswer? = null,
    var timetoken: Long? = null,
    var rawJson: Any? = null,
) {
    /**
     * The follow-up question.
     */
    data class KusSatisfactionQuestion(val id: String, val prompt: String)

    /**
     * The customer's answer to the follow-up question.
     */
    data class KusSatisfactionAnswer(val answer: String? = null)
}
