package com.zentador.puliapp.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The Activity behind this Context, unwrapping ContextWrappers; null when there is none.
 */
fun Context.scanForActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.scanForActivity()
    else -> null
}
