/*
 * Adds a fixed set of SDK headers to every request passing through this OkHttp interceptor,
 * reading the language and device details from the platform on each call.
 */
package com.dranebex.core.network.interceptors

import android.os.Build
import android.os.LocaleList
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

internal class KusHeadersInterceptor: Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value already set for the same name, so these values override the
        // caller's.
        val request = chain.request().newBuilder()
            .header("X-Dranebex", "dranebex")
            .header("Accept-Language", getLanguage())
            .header("User-Agent", getUserAgentHeaderValue())
            .header("x-dranebex-client", "customer-android")
            .header("x-dranebex-version", "release-v2.3.0")
            .header("Content-Type" , "application/json")
            .build()
        return chain.proceed(request)
    }

    private fun getLanguage(): String {
        // On Android 7.0 and later, all preferred locales are sent as comma-separated tags such as
        // en-US,fr-FR; older versions send only the default language code, such as en.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault().toLanguageTags()
        } else {
            Locale.getDefault().language
        }
    }

    private fun getUserAgentHeaderValue(): String {
        val version = "2.3.0"
        return "com.dranebex.core/$version (${Build.MODEL}; android ${Build.VERSION.RELEASE};)"
    }
}
