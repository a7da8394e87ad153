package com.zentador.puliapp.utils

import android.content.Context

object AppUtils {

    /**
     * dp to pixels at the display density, rounded: 110dp at density 3 gives 330.
     */
    fun dp2px(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun getPhoneWidthPixels(context: Context): Int = context.resources.displayMetrics.widthPixels
}
