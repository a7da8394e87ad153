package com.zentador.puliapp.api.bean

/**
 * The widget sizes, with the AppWidgetBean.type value of each.
 */
enum class AppWidgetType(val value: Int) {
    SMALL(1),
    MIDDLE(2),
    BIG(3)
}
