/*
 * Builds one shared Retrofit ApiService on top of an OkHttp client, created lazily and only once
 * through the companion instance. Each request passes first through ApiRequestInterceptor, which
 * adds headers, and then through the logging interceptor, so the logs show the added headers.
 * Responses go to ApiConverterFactory before the Gson factory, because Retrofit asks converter
 * factories in the order they were added.
 */
package com.zentador.puliapp.api

import android.util.Log
import com.google.gson.Gson
import com.zentador.puliapp.api.logging.Level
import com.zentador.puliapp.api.logging.LoggingInterceptor
import com.zentador.puliapp.core.BASES_DOMAIN
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiManager {

    private val connectTimeout = 30L

    private val readTimeout = 30L

    private val writeTimeout = 30L

    private val baseUrl = BASES_DOMAIN + "/puliapi/"

    private lateinit var client: OkHttpClient

    lateinit var apiService: ApiService

    companion object {

        /**
         * The lazy block runs initClient before instance is handed out, so client and apiService
         * are set before any caller reads them. Reading apiService on an ApiManager built any
         * other way, without initClient, throws UninitializedPropertyAccessException.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ApiManager().apply {
                initClient()
            }
        }

    }


    private fun initClient() {
        val loggerInterceptor = LoggingInterceptor.Builder()
            .loggable(true)
            .setLevel(Level.BASIC)
            .log(Log.INFO)
            .request("okhttp_request")
            .response("okhttp_response")
            .build()

        client = OkHttpClient().newBuilder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .addInterceptor(ApiRequestInterceptor())
            .addInterceptor(loggerInterceptor)
            .build()

        apiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(ApiConverterFactory(Gson()))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)

    }

}
