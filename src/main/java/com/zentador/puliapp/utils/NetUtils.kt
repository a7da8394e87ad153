package com.zentador.puliapp.utils

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import org.json.JSONObject
import retrofit2.HttpException

/**
 * True when ConnectivityManager reports an active, connected network.
 */
@Suppress("DEPRECATION")
fun isNetSystemUsable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * Toasts a connection failure (any IOException: no route, timeout, unknown host) apart from a
 * server error: the msg of the server's error answer, else the exception's message.
 */
fun showNetErrorMsg(context: Context, e: Exception) {
    when (e) {
        is IOException -> toast(context, "网络连接失败，请检查网络")
        is HttpException -> toast(context, runCatching {
            JSONObject(e.response()?.errorBody()?.string().orEmpty()).getString("msg")
        }.getOrDefault("服务器错误：${e.code()}"))
        else -> toast(context, "服务器错误：${e.message.orEmpty()}")
    }
}
