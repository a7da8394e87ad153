package com.zentador.puliapp.api.bean

/**
 * The WeChat app id, non-null.
 */
data class WeChatInfoBean(
    val appId: String
)
