package com.zentador.puliapp.core

import android.app.Application
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.zentador.puliapp.BuildConfig
import com.zentador.puliapp.api.bean.ConfigBean
import com.zentador.puliapp.utils.SharedPreferencesManager

/**
 * The API server's address, from the build's api.domain setting. ApiManager appends "/puliapi/".
 */
val BASES_DOMAIN: String = BuildConfig.API_DOMAIN

/**
 * Referer sent with http(s) page loads, which pay pages check against the registered domain.
 */
const val PAY_REFERER = "YOUR_PAY_REFERER"

/**
 * WeChat app id; getWeChatInfo may replace it with the server's value.
 */
var APP_ID = "YOUR_WX_APP_ID"

/**
 * Original id of the WeChat mini program that takes payments.
 */
const val MINI_APP_ID = "YOUR_WX_MINI_APP_ID"

/**
 * Secret of the one-key phone login SDK; getAliYunPhoneInfo may replace it with the server's value.
 */
var A_LI_YUN_AUTH_SECRET = "YOUR_ALIYUN_AUTH_SECRET"

/**
 * The server's app config from getConfig; null until LaunchActivity has fetched it.
 */
var appConfig: ConfigBean? = null

class PuLiApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Must run before any SharedPreferencesManager property is read.
        SharedPreferencesManager.instance.initContext(this)
    }

    /**
     * Creates the Weibo API and registers the app with its key, for shares to Weibo.
     */
    fun initSinaSdk() {
        wbAPI = WBAPIFactory.createWBAPI(this)
        wbAPI.registerApp(this, AuthInfo(this, WB_APP_KEY, WB_REDIRECT_URL, WB_SCOPE))
    }

    companion object {
        private const val WB_APP_KEY = "YOUR_WB_APP_KEY"
        private const val WB_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html"
        private const val WB_SCOPE = "all"

        /**
         * The running Application, set in onCreate, for helpers called without a Context.
         */
        lateinit var instance: PuLiApp

        /**
         * The Weibo API, set by initSinaSdk (MainActivity calls it on start).
         */
        lateinit var wbAPI: IWBAPI
    }
}
