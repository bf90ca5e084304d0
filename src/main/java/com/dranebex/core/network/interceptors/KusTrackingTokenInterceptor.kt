/*
 * Attaches a tracking-token header to each request, taking the token from the repository or, when
 * none is stored, fetching it first from the current-token endpoint. With a stored token, requests
 * go straight through. Otherwise one caller at a time fetches, saves and uses a new token, under a
 * lock on the interceptor. Any 401 answer clears the stored token, so the next request fetches a
 * fresh one.
 */
package com.dranebex.core.network.interceptors

import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class KusTrackingTokenInterceptor(
    private val moshi: Moshi,
    private val baseUrl: String,
    private val trackingTokenRepository: KusTrackingTokenRepository
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val savedToken = trackingTokenRepository.token
        // A token that is null, empty or blank counts as missing.
        if (!savedToken?.token.isNullOrBlank()) {
            return chain.proceedDeletingTokenOnError(
                    chain.request().newBuilder().addHeaders(savedToken?.token.orEmpty()).build())
        } else synchronized(this) {
            // Requests that found no token wait for the one fetching it and then reuse its token,
            // so concurrent first requests do not each make a new customer.
            trackingTokenRepository.token?.token?.takeIf { it.isNotBlank() }?.let {
                return chain.proceedDeletingTokenOnError(chain.request().newBuilder().addHeaders(it).build())
            }
            KusLog.kusLogDebug("Fetching TT from interceptor" )
            // Built from the original request, so its other headers are kept while the method
            // becomes GET and the URL is replaced.
            val trackingTokenRequest = chain.request().newBuilder()
                    .get()
                    .url("$baseUrl/c/v1/tracking/tokens/current")
            val trackingTokenResponse = chain.proceedDeletingTokenOnError(
                    trackingTokenRequest.addHeaders(savedToken?.token.orEmpty()).build())
            if (trackingTokenResponse.isSuccessful) {
                val jsonAdapter = moshi.adapter(KusTrackingToken::class.java)
                // string() reads the whole body and closes it, which lets the original request be
                // sent on the same chain afterwards.
                val responseTT : KusTrackingToken? = jsonAdapter.fromJson(trackingTokenResponse.body?.string())
                KusLog.kusLogDebug("TT Response ${if (responseTT != null) "received" else "empty"}" )
                responseTT?.let {
                    trackingTokenRepository.saveTT(it)
                }
                return chain.proceedDeletingTokenOnError(
                        chain.request().newBuilder().addHeaders(responseTT?.token.orEmpty()).build())
            }
            // The failed answer is closed, so the request below can be made on the same call.
            trackingTokenResponse.close()
        }
        // Reached only when the token fetch failed: the original request goes out unchanged,
        // without a tracking header.
        return chain.proceedDeletingTokenOnError(chain.request())
    }

    private fun Interceptor.Chain.proceedDeletingTokenOnError(request: Request): Response {
        val response = proceed(request)
        if (response.code == 401) {
            trackingTokenRepository.clear()
        }
        return response
    }

    private fun Request.Builder.addHeaders(token: String): Request.Builder {
        // header() replaces any existing tracking-token header instead of adding a second one.
        this.header("x-dranebex-tracking-token", token)
        return this
    }
}
