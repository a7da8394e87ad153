/*
 * Adds a form content type, a millisecond timestamp and, when a token is stored, an Authorization
 * header to each outgoing request before passing it on.
 */
package com.zentador.puliapp.api

import com.zentador.puliapp.utils.SharedPreferencesManager
import okhttp3.Interceptor
import okhttp3.Response

class ApiRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain
            .request()
            .newBuilder()
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("timeStamp", "${System.currentTimeMillis()}")

        // A blank stored token counts as absent, so an empty Authorization header is never sent.
        val accessToken = SharedPreferencesManager.instance.accessToken.takeIf { it.isNotBlank() }
        if (accessToken != null) {
            builder.addHeader("Authorization", accessToken)
        }

        return chain.proceed(builder.build())
    }

}
