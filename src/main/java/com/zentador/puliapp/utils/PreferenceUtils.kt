/*
 * Opens the app's private preferences file by a fixed name through the application context, so any
 * Context gives the same file.
 */
package com.zentador.puliapp.utils

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {

    private const val PREFS_NAME = "puli_prefs"

    /**
     * The app's one SharedPreferences file.
     */
    fun sharedPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
