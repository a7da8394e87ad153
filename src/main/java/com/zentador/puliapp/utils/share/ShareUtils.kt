/*
 * Sends shares to WeChat and Weibo through their SDKs, while sharePic and shareWeb map a platform
 * string to the matching sender. The WeChat senders check that WeChat is installed, fill a
 * WXMediaMessage and choose the scene from type: 1 means timeline and any other value means chat.
 * WeChat image sharing writes the bitmap to a file and hands WeChat a FileProvider content URI,
 * which getFileUri grants the com.tencent.mm package read access to. The Weibo senders use the
 * shared PuLiApp.wbAPI instance.
 */
package com.zentador.puliapp.utils.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.widget.Toast

import androidx.core.content.FileProvider

import com.zentador.puliapp.api.bean.ShareBean
import com.zentador.puliapp.core.APP_ID
import com.zentador.puliapp.core.PuLiApp
import com.zentador.puliapp.utils.image.BitmapUtil
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * 微信分享
 */
fun shareWebByWX(context: Context, appId: String, type: Int, shareBean: ShareBean) {
    // A new IWXAPI is created on each call with the given appId, and it is not registered here.
    val api = WXAPIFactory.createWXAPI(context, appId)
    if (!api.isWXAppInstalled) {
        Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show()
        return
    }
    val webPage = WXWebpageObject()
    webPage.webpageUrl = shareBean.url

    // 用WXWebpageObject对象初始化一个WXMediaMessage对象
    val msg = WXMediaMessage(webPage)
    msg.title = shareBean.title
    msg.description = shareBean.desc
    // The bitmap becomes the card thumbnail; a null bitmap is passed straight to the SDK.
    msg.setThumbImage(shareBean.bitmap)


    val req = SendMessageToWX.Req()
    req.transaction = "webpage"
    req.message = msg
    // type 1 posts to the timeline; shareWeb passes 2 to send to a chat instead.
    req.scene =
        if (type == 1) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
    api.sendReq(req)
}

/**
 * 分享图片
 * @param context
 * @param wxapi
 * @param bitmap
 * @param type 分享场景 1：朋友圈，其他：会话
 */
fun sharePicWX(context: Context, wxapi: IWXAPI, bitmap: Bitmap?, type: Int) {
    if (!wxapi.isWXAppInstalled) {
        Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show()
        return
    }
    val imageObj = WXImageObject()
    // With a null bitmap imagePath stays unset, and if the file is missing getFileUri returns
    // null, so imagePath is null.
    bitmap?.let {
        imageObj.imagePath = getFileUri(
            context,
            BitmapUtil.bitmap2File(it, "${System.currentTimeMillis()}.jpg")
        )
    }

    val msg = WXMediaMessage(imageObj)
    msg.setThumbImage(null)
    val req = SendMessageToWX.Req()
    req.transaction = "webpage"
    req.message = msg
    req.scene =
        if (type == 1) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
    wxapi.sendReq(req)
}

/**
 * Returns null when the file does not exist; otherwise it returns a content URI string whose
 * authority must match the manifest's FileProvider, or getUriForFile throws.
 */
fun getFileUri(context: Context, file: File): String? {
    if (!file.exists()) {
        return null
    }
    val contentUri = FileProvider.getUriForFile(
        context,
        "com.zentador.puliapp.fileProvider",  //与清单文件中的authorities一致
        file
    )
    // Grants read-only access, and only to the WeChat package, so WeChat can open the URI from
    // outside this app.
    context.grantUriPermission(
        "com.tencent.mm",
        contentUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    )
    return contentUri.toString()
}

/**
 * 检测 判断微信版本是否支持分享
 */
fun checkVersionValid(api: IWXAPI): Boolean {
    // Compares the installed WeChat's supported API level with a fixed threshold; it is true when
    // equal or higher.
    return api.wxAppSupportAPI >= 654314752
}

/**
 * 检测 判断手机 Android 版本是否不低于7.0
 */
fun checkAndroidNotBelowN(): Boolean {
    // True on Android 7.0 (API 24) and above.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}

/**
 * 分享图片
 */
fun sharePicByWB(activity: Activity, bitmap: Bitmap?) {
    // If Weibo is missing, a toast is shown and nothing is sent.
    if (!PuLiApp.wbAPI.isWBAppInstalled) {
        Toast.makeText(activity, "没有安装微博", Toast.LENGTH_SHORT).show()
        return
    }
    // 1. 初始化微博的分享消息
    val weiboMessage = WeiboMultiMessage()
    val imageObject = ImageObject()
    imageObject.title = "标题"
    imageObject.description = "描述"

    bitmap?.let {
        // Without a bitmap the image object carries only the fixed title and description.
        imageObject.setImageData(it)
    }
    weiboMessage.imageObject = imageObject

    // 2. 初始化从第三方到微博的消息请求
    PuLiApp.wbAPI.shareMessage(activity, weiboMessage, false)
}

/**
 * 分享web
 */
fun shareWebByWB(activity: Activity, shareBean: ShareBean) {
    // 1. 初始化微博的分享消息
    val weiboMessage = WeiboMultiMessage()

    val mediaObject = WebpageObject()
    // Each web object gets a fresh random UUID as its identifier.
    mediaObject.identify = UUID.randomUUID().toString()
    mediaObject.title = shareBean.title
    mediaObject.description = shareBean.desc

    // 设置缩略图
    val bitmap = shareBean.bitmap
    val output = ByteArrayOutputStream()
    try {
        // JPEG at quality 85; a null bitmap writes nothing, so thumbData becomes an empty array.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 85, output)
        mediaObject.thumbData = output.toByteArray()
    } catch (e: Exception) {
        // A compression failure is only logged, and the share continues with whatever thumbData
        // then holds.
        e.printStackTrace()
    } finally {
        try {
            output.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    mediaObject.actionUrl = shareBean.url
    mediaObject.defaultText = "分享网页"
    weiboMessage.mediaObject = mediaObject

    // 2. 初始化从第三方到微博的消息请求
    PuLiApp.wbAPI.shareMessage(activity, weiboMessage, false)
}

fun sharePic(
    context: Activity,
    plateform: String,
    bitmap: Bitmap?
) {
    // Only "sina", "weixin" and "weixi-friends" are matched, and any other string does nothing;
    // "weixin" passes 2 for a chat and "weixi-friends" passes 1 for the timeline.
    when (plateform) {
        "sina" -> {
            sharePicByWB(context, bitmap)
        }
        "weixin" -> {
            sharePicWX(context, WXAPIFactory.createWXAPI(context, APP_ID), bitmap, 2)
        }
        "weixi-friends" -> {
            sharePicWX(context, WXAPIFactory.createWXAPI(context, APP_ID), bitmap, 1)
        }
    }
}

fun shareWeb(context: Activity, shareBean: ShareBean) {
    // Uses the same string-to-scene mapping as sharePic, keyed on shareBean.plateform; any value
    // that matches no branch sends nothing.
    when (shareBean.plateform) {
        "sina" -> {
            shareWebByWB(context, shareBean)
        }
        "weixin" -> {
            shareWebByWX(context, APP_ID, 2, shareBean)
        }
        "weixi-friends" -> {
            shareWebByWX(context, APP_ID, 1, shareBean)
        }
        "qq" -> {

        }
    }
}
