// Stand-in for com.tencent.connect.share.QQShare (QQ open SDK): the share bundle keys and share types
// QQShareUtils uses.
package com.tencent.connect.share

object QQShare {
    const val SHARE_TO_QQ_KEY_TYPE = "req_type"
    /** Text and picture share: title, summary, target URL, optional image. */
    const val SHARE_TO_QQ_TYPE_DEFAULT = 1
    /** Local image share. */
    const val SHARE_TO_QQ_TYPE_IMAGE = 5
    const val SHARE_TO_QQ_TITLE = "title"
    const val SHARE_TO_QQ_SUMMARY = "summary"
    const val SHARE_TO_QQ_TARGET_URL = "targetUrl"
    const val SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl"
    const val SHARE_TO_QQ_IMAGE_URL = "imageUrl"
    const val SHARE_TO_QQ_APP_NAME = "appName"
    const val SHARE_TO_QQ_EXT_INT = "extInt"
}
