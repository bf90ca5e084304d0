package com.dranebex.core.network.api

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The chat service's REST calls that prepare the real-time (PubNub) side.
 */
interface KusPubnubDranebexApi {
    /**
     * Asks the service to grant the tracking token access to the customer's channels; answers an
     * empty body.
     */
    @POST("c/v1/pubnub/auth")
    suspend fun postPubnubAuth(@Body body: KusPubNubAuthBody)
}
