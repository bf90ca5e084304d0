package com.dranebex.core.repository

import com.dranebex.core.models.KusTrackingToken

/**
 * Keeps the customer's tracking token, which the REST client sends with every request.
 */
interface KusTrackingTokenRepository {
    /**
     * The saved tracking token, or null when there is none yet.
     */
    val token: KusTrackingToken?

    /**
     * Saves [trackingToken] as the customer's token.
     */
    fun saveTT(trackingToken: KusTrackingToken)

    /**
     * Forgets the token, so the next request fetches a new one.
     */
    fun clear()

    /**
     * The id of the customer the saved token names, or null.
     */
    fun getCustomerId(): String?
}
