// Stand-in for com.tencent.tauth.Tencent (QQ open SDK). The QQ app is not here: a share request is
// checked for what its share type needs and answered through the listener on the main looper,
// onComplete when complete, else onError saying what is missing.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.connect.share.QQShare
import java.io.File
import org.json.JSONObject

class Tencent private constructor(val appId: String, val context: Context, val authority: String) {

    /** Shares to a QQ chat: the image type needs an existing local image, the default type a title and a target URL. */
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener?) {
        val missing = when (val type = params.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)) {
            QQShare.SHARE_TO_QQ_TYPE_IMAGE -> missingImage(params)
            QQShare.SHARE_TO_QQ_TYPE_DEFAULT -> missingTitleAndUrl(params)
            else -> "不支持的分享类型: $type"
        }
        answer(listener, missing)
    }

    /** Shares to Qzone: needs a title and a target URL. */
    fun shareToQzone(activity: Activity, params: Bundle, listener: IUiListener?) {
        answer(listener, missingTitleAndUrl(params))
    }

    private fun missingImage(params: Bundle): String? {
        val path = params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL)
        return when {
            path.isNullOrBlank() -> "缺少本地图片(${QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL})"
            !File(path).isFile -> "本地图片不存在: $path"
            else -> null
        }
    }

    private fun missingTitleAndUrl(params: Bundle): String? {
        val missing = listOf(QQShare.SHARE_TO_QQ_TITLE, QQShare.SHARE_TO_QQ_TARGET_URL)
            .filter { params.getString(it).isNullOrBlank() }
        return if (missing.isEmpty()) null else "缺少${missing.joinToString("、")}"
    }

    /** Posts the outcome to [listener] on the main looper, as the SDK answers after QQ returns. */
    private fun answer(listener: IUiListener?, missing: String?) {
        val granted = permissionGranted
        Handler(Looper.getMainLooper()).post {
            when {
                !granted -> listener?.onError(UiError(ERROR_NOT_GRANTED, "未授权QQ分享", "setIsPermissionGranted(true) was not called"))
                missing != null -> listener?.onError(UiError(ERROR_PARAMS, missing, missing))
                else -> listener?.onComplete(JSONObject().put("ret", 0))
            }
        }
    }

    companion object {
        const val ERROR_PARAMS = -1
        const val ERROR_NOT_GRANTED = -2

        private var permissionGranted = false

        @JvmStatic
        fun createInstance(appId: String, context: Context, authority: String): Tencent =
            Tencent(appId, context.applicationContext, authority)

        /** Records whether the user agreed to the SDK's privacy terms; shares fail until then. */
        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean) {
            permissionGranted = granted
        }

        /**
         * Hands a QQ screen's activity result to [listener]. This stand-in starts no QQ screen (shares are
         * answered directly), so no result is ever QQ's: always false.
         */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean = false
    }
}
