package com.zentador.puliapp.utils

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

fun toast(context: Context, @StringRes resId: Int) {
    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
}

/**
 * Lets a Context (an Activity) toast without passing itself; the JVM name keeps it apart from
 * toast(context, msg).
 */
@JvmName("toastFrom")
fun Context.toast(msg: String) = toast(this, msg)
