package com.zentador.puliapp.api.bean

/**
 * The one-key login SDK's secret for Android, non-null.
 */
data class AliYunPhoneInfoBean(
    val androidAppSecret: String
)
