/*
 * Stores the tracking token and its customer id as two separate preference entries, and rebuilds a
 * KusTrackingToken from them on each read. Saving, clearing and reading the token all lock this
 * object, so a read sees both values from the same save.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.utils.helpers.KusSharedPreferences

/**
 * [KusTrackingTokenRepository] kept in [sharedPreferences].
 */
internal class KusTrackingTokenRepositoryImpl(
    private val sharedPreferences: KusSharedPreferences,
) : KusTrackingTokenRepository {

    override val token: KusTrackingToken?
        get() = synchronized(this) {
            // When no token is stored the result is null, even if a customer id is still stored.
            sharedPreferences.trackingToken?.let {
                KusTrackingToken(token = it, customerId = sharedPreferences.customerId)
            }
        }

    override fun saveTT(trackingToken: KusTrackingToken) = synchronized(this) {
        sharedPreferences.trackingToken = trackingToken.token
        sharedPreferences.customerId = trackingToken.customerId
    }

    override fun clear() = synchronized(this) {
        sharedPreferences.trackingToken = null
        sharedPreferences.customerId = null
    }

    override fun getCustomerId(): String? = sharedPreferences.customerId
}
