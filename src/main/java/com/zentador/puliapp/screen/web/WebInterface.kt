/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface, and each call is logged
 * under the JSBridge tag. The held Activity is used only to open the settings screen. getUserToken
 * and testObjcCallback both return the access token from SharedPreferencesManager. Both log only
 * whether the token is empty, not its value.
 */
package com.zentador.puliapp.screen.web

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface

import com.zentador.puliapp.screen.SettingActivity
import com.zentador.puliapp.utils.SharedPreferencesManager

import org.json.JSONException
import org.json.JSONObject

/**
 * The Activity is kept so that jumpSetting can start a screen from it without adding a new-task
 * flag.
 */
class WebInterface(private val context: Activity) {

    companion object{
        const val TAG = "JSBridge"
        const val FUNCTION_IS_HANDLE_ON_BACK_AVAILABLE = "isHandleOnBackAvailable"
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        Log.d(TAG, "postMessage = $json")
    }

    @JavascriptInterface
    fun appShare(json: String) {
        Log.d(TAG, "postMessage = $json")
    }

    @JavascriptInterface
    fun wordShare(json: String) {
        Log.d(TAG, "postMessage = $json")
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getSign(json: String): String? {
        Log.d(TAG, "postMessage = $json")
        // Malformed JSON throws JSONException here, which is declared through @Throws.
        val jsonObj = JSONObject(json)
        jsonObj.optString("signContent")
        return ""
    }

    /**
     * token
     */
    @JavascriptInterface
    fun getUserToken(): String? {
        Log.d(TAG, "getUserToken")
        val oldToken = SharedPreferencesManager.instance.accessToken
        // Only "empty" or "present" is logged, so the token itself never reaches the log.
        Log.i("okhttp_getUserToken", "==" + if (oldToken.isNullOrEmpty()) "empty" else "present")
        // The token is read a second time for the return value instead of returning oldToken.
        return SharedPreferencesManager.instance.accessToken
    }
    @JavascriptInterface
    fun testObjcCallback(): String? {
        Log.d(TAG, "getUserToken")
        val oldToken = SharedPreferencesManager.instance.accessToken
        Log.i("okhttp_getUserToken", "==" + if (oldToken.isNullOrEmpty()) "empty" else "present")
        return SharedPreferencesManager.instance.accessToken
    }

    @JavascriptInterface
    fun setModule(json: String) {

    }

    @JavascriptInterface
    fun jumpSetting() {
        // WebView calls these methods on a background thread, and startActivity is called from
        // that thread here.
        context.startActivity(Intent(context, SettingActivity::class.java))
    }

    /**
     * 呼叫是否处理了后退。
     */
    @JavascriptInterface
    fun isHandleOnBackAvailable(value:Boolean) {

    }

    @JavascriptInterface
    fun savePic(json: String) {}
}
