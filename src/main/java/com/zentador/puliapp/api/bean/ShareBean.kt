/*
 * Groups share strings with a Bitmap; only bitmap is mutable and nullable, so it can be set after
 * construction.
 */
package com.zentador.puliapp.api.bean

import android.graphics.Bitmap

data class ShareBean(
    val plateform: String,
    val title: String,
    val desc: String,
    val icon: String,
    val url: String,
    var bitmap: Bitmap?
)
