/*
 * Fills one widget instance, given by appWidgetId, with the unchanged google_search_widget layout.
 */
package com.zentador.puliapp.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.zentador.puliapp.R

internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val views = RemoteViews(context.packageName, R.layout.google_search_widget)

    appWidgetManager.updateAppWidget(appWidgetId, views)
}
