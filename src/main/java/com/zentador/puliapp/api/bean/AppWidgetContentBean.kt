package com.zentador.puliapp.api.bean

/**
 * The word of the day. pushTime is "yyyy-MM-dd HH:mm:ss"; all three fields are non-null.
 */
data class AppWidgetContentBean(
    val pushTime: String,
    val indexWords: String,
    val author: String
)
