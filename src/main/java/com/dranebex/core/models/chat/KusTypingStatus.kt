package com.dranebex.core.models.chat

/**
 * A typing status, sent as a real-time signal: an agent's (USER_) or the customer's (CUST_).
 */
enum class KusTypingStatus {
    USER_TYPING_STARTED,
    USER_TYPING_ENDED,
    CUST_TYPING_STARTED,
    CUST_TYPING_ENDED,
    /**
     * TYPING_UNKNOWN is the indicator's default when no status is given.
     */
    TYPING_UNKNOWN,
}
