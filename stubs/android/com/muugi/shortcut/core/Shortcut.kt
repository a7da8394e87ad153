// Stand-in for com.muugi.shortcut.core.Shortcut (launcher shortcut library): opens the screen where the
// user grants the launcher's shortcut permission, here Android's app details settings.
package com.muugi.shortcut.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class Shortcut private constructor() {

    /** Opens the app details settings screen of this app. */
    fun openSetting(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    companion object {
        val singleInstance: Shortcut by lazy { Shortcut() }
    }
}
