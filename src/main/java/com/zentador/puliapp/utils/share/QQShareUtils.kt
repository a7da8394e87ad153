/*
 * Builds QQ SDK share bundles and hands them to the caller's Tencent instance, which reports the
 * result through the supplied IUiListener. The image and web shares save any given bitmap to a
 * file with BitmapUtil.bitmap2File, named by the current time in milliseconds, and pass that
 * file's absolute path as the local image. A null bitmap just leaves that key out. The QZone share
 * ignores caller content and always sends a fixed title, summary, target URL and one remote image
 * URL.
 */
package com.zentador.puliapp.utils.share

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle

import com.zentador.puliapp.api.bean.ShareBean
import com.zentador.puliapp.utils.image.BitmapUtil
import com.tencent.connect.share.QQShare
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

object QQShareUtils {

    /**
     * qq 图片分享 仅支持分享本地图片
     */
    fun sharePic(
        mTencent: Tencent,
        activity: Activity,
        listener: IUiListener,
        bitmap: Bitmap?
    ) {
        val bundle = Bundle().apply {
            // Only a local file path is accepted here, so the bitmap is first written to disk;
            // with a null bitmap the bundle holds only the app name and the image type.
            bitmap?.let{ putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, BitmapUtil.bitmap2File(it,"${System.currentTimeMillis()}.jpg").absolutePath)}
            putString(QQShare.SHARE_TO_QQ_APP_NAME, "菩礼")
            putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE)
        }
        mTencent.shareToQQ(activity, bundle, listener)
    }

    /**
     *  分享网页到QQ
     */
    fun shareToQQ(
        mTencent: Tencent,
        activity: Activity,
        listener: IUiListener,
        shareBean: ShareBean
    ) {
        // Default type is a link card: title, summary and target URL come from shareBean, and
        // tapping the card opens shareBean.url.
        val params = Bundle().apply {
            putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
            putString(QQShare.SHARE_TO_QQ_TITLE, shareBean.title)
            putString(QQShare.SHARE_TO_QQ_SUMMARY, shareBean.desc)
            putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareBean.url)
            shareBean.bitmap?.let {
                putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, BitmapUtil.bitmap2File(it,"${System.currentTimeMillis()}.jpg").absolutePath)
            }
            putString(QQShare.SHARE_TO_QQ_APP_NAME, "菩礼")
            putString(QQShare.SHARE_TO_QQ_EXT_INT, "其它附加功能")
        }
        mTencent.shareToQQ(activity, params, listener)
    }

    /**
     * 直接分享到QQ空间
     */
    fun shareToQZone(mTencent: Tencent, activity: Activity, listener: IUiListener) {
        val params = Bundle().apply {
            // 图文分享
            putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
            putString(QQShare.SHARE_TO_QQ_TITLE, "标题")
            putString(QQShare.SHARE_TO_QQ_SUMMARY, "要分享的摘要")
            putString(QQShare.SHARE_TO_QQ_TARGET_URL, "http://www.baidu.com")
            // The image URL key takes a list, and here it holds exactly one entry.
            val ar = arrayListOf<String>()
            ar.add("https://gimg2.baidu.com/image_search/src=http%3A%2F%2Flmg.jj20.com%2Fup%2Fallimg%2F1114%2F040221103339%2F210402103339-8-1200.jpg&refer=http%3A%2F%2Flmg.jj20.com&app=2002&size=f9999,10000&q=a80&n=0&g=0n&fmt=auto?sec=1674465679&t=0bb01d3dfac416856f33afbaf569efbb")
            putStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL, ar)
        }
        // Sent through shareToQzone rather than shareToQQ, so the same QQShare keys are delivered
        // to QZone instead of a chat.
        mTencent.shareToQzone(activity, params, listener)
    }
}
