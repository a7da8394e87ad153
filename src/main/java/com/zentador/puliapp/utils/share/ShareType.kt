package com.zentador.puliapp.utils.share

enum class ShareType {
    WX_CONTACTS,  //微信好友
    WX_MOMENTS,//微信朋友圈
    /**
     * This one value covers both QQ friends and Qzone, so it cannot tell the two apart.
     */
    QQ;  // QQ好友 QQ 空间
}
