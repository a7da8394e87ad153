/*
 * Builder settings are gathered by chained setters, and build() passes the builder itself to the
 * interceptor, which reads its fields on every request, so later setter calls change a built
 * interceptor too. When logging is off the request goes straight through; otherwise one line is
 * written before proceeding and one after, with the time between.
 */
package com.zentador.puliapp.api.logging

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request line ("--> POST url") and each response line ("<-- 200 url (12ms)") through
 * android.util.Log at the builder's priority, under its request and response tags.
 */
class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // isLoggable starts false, so nothing is written until loggable(true) is called, whatever
        // the level.
        if (!builder.isLoggable || builder.level == Level.NONE) {
            return chain.proceed(request)
        }
        Log.println(builder.priority, builder.requestTag, "--> ${request.method} ${request.url}")
        val startNs = System.nanoTime()
        val response = chain.proceed(request)
        // The span covers the rest of the chain up to the response headers; the body is not yet
        // read.
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
        Log.println(
            builder.priority,
            builder.responseTag,
            "<-- ${response.code} ${response.request.url} (${tookMs}ms)"
        )
        return response
    }

    class Builder {
        internal var isLoggable = false
        internal var level = Level.BASIC
        internal var priority = Log.INFO
        internal var requestTag = "okhttp_request"
        internal var responseTag = "okhttp_response"

        fun loggable(isLoggable: Boolean) = apply { this.isLoggable = isLoggable }

        fun setLevel(level: Level) = apply { this.level = level }

        /**
         * An android.util.Log priority, for example Log.INFO (4).
         */
        fun log(priority: Int) = apply { this.priority = priority }

        fun request(tag: String) = apply { requestTag = tag }

        fun response(tag: String) = apply { responseTag = tag }

        fun build() = LoggingInterceptor(this)
    }
}
