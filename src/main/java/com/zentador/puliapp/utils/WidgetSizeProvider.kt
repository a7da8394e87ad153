/*
 * Reads a widget's size from the AppWidgetManager options, choosing the width and height keys by
 * screen orientation, and returns them as a pixel pair.
 */
package com.zentador.puliapp.utils

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT

class WidgetSizeProvider(private val context: Context) {

    private val appWidgetManager = AppWidgetManager.getInstance(context)


    fun getWidgetsSize(widgetId: Int): Pair<Int, Int> {
        val portrait = context.resources.configuration.orientation == ORIENTATION_PORTRAIT

        val width = getWidgetWidth(portrait, widgetId)
        val height = getWidgetHeight(portrait, widgetId)

        // The dp values are scaled by display density and truncated, for example 110 dp at density
        // 2.75 gives 302.5, which becomes 302 px.
        return context.dip(width) to context.dip(height)
    }

    /**
     * Portrait takes the minimum width and maximum height, and landscape the reverse; a missing
     * key gives 0.
     */
    private fun getWidgetWidth(portrait: Boolean, widgetId: Int) =
        if (portrait) getWidgetSizeInDp(widgetId, "appWidgetMinWidth") else getWidgetSizeInDp(widgetId, "appWidgetMaxWidth")

    private fun getWidgetHeight(portrait: Boolean, widgetId: Int) =
        if (portrait) getWidgetSizeInDp(widgetId, "appWidgetMaxHeight") else getWidgetSizeInDp(widgetId, "appWidgetMinHeight")

    private fun getWidgetSizeInDp(widgetId: Int, key: String) =
        appWidgetManager.getAppWidgetOptions(widgetId).getInt(key, 0)

    // Converts a dp value to pixels using the display density
    private fun Context.dip(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

}
