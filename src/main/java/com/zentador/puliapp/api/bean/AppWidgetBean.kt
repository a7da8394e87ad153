package com.zentador.puliapp.api.bean

/**
 * A widget style from the H5 page's setModule. type is an AppWidgetType value, fontColor "#RRGGBB"
 * and bgPic the background image URL; only fontSize (sp) may be null.
 */
data class AppWidgetBean(
    val type: Int,
    val fontColor: String,
    val fontSize: Int?,
    val bgPic: String
)
