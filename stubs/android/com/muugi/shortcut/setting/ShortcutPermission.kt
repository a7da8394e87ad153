// Stand-in for com.muugi.shortcut.setting.ShortcutPermission (launcher shortcut library): whether the
// launcher lets the app pin widgets, answered from Android's own AppWidgetManager pin support.
package com.muugi.shortcut.setting

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build

object ShortcutPermission {
    const val PERMISSION_GRANTED = 0
    const val PERMISSION_DENIED = -1

    /** PERMISSION_GRANTED when the launcher supports pin requests (API 26+), else PERMISSION_DENIED. */
    @JvmStatic
    fun check(context: Context): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
        ) PERMISSION_GRANTED else PERMISSION_DENIED
}
