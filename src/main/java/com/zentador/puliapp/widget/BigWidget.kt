/*
 * Draws the large home-screen widget. A system update redraws each given widget id, and a
 * broadcast carrying REFRESH_ACTION redraws every instance of this provider at once. Each redraw
 * builds a RemoteViews and sets a tap target that opens LaunchActivity. It applies the saved font
 * color, font size and rounded background picture from SharedPreferencesManager, then fetches the
 * current pushed words on the IO dispatcher and fills in the date, text and author. The views
 * reach AppWidgetManager only after all of these steps.
 */
package com.zentador.puliapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.zentador.puliapp.R
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.screen.LaunchActivity
import com.zentador.puliapp.utils.AppUtils
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.fixAuthor
import com.zentador.puliapp.utils.getDay
import com.zentador.puliapp.utils.getMonth
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.toLunar
import com.zentador.puliapp.utils.toWeek

import java.util.concurrent.ExecutionException

import kotlin.math.min

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implementation of App Widget functionality.
 */
class BigWidget : AppWidgetProvider() {
    /**
     * Each id starts its own coroutine, so several widgets make separate, independent network
     * requests.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Calling super first keeps the standard widget broadcasts routed to onUpdate and the
        // other callbacks; the refresh action is handled only by the check below.
        super.onReceive(context, intent)
        if (intent?.action == REFRESH_ACTION && context != null) {
            val componentName = ComponentName(context, BigWidget::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The -1 id is not used, because a non-null componentName selects the branch that
            // updates all instances by component.
            updateAppWidget(context, appWidgetManager, -1, componentName)
        }
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        componentName: ComponentName? = null
    ) {
        // The default dispatcher keeps the blocking Glide get() below off the main thread. A
        // failed request (offline, or the server's error) leaves the widget as it was.
        GlobalScope.launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.app_widgit_big)

            val intent = Intent(context, LaunchActivity::class.java)
            // From Android 12 on, a PendingIntent must state its mutability, so that path uses
            // FLAG_IMMUTABLE. Older versions use FLAG_UPDATE_CURRENT with the same request code 0
            // for every widget.
            val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            views.setOnClickPendingIntent(R.id.flRoot, pendingIntent)

            // 获取小部件数据
            val instance = SharedPreferencesManager.instance
            val bigWidgetData = instance.bigWidgetData
            if (bigWidgetData != null) {
                val fontColor = bigWidgetData.fontColor
                // A malformed color string throws here, outside the try below, so the handler
                // catches it and this redraw is dropped.
                val color = Color.parseColor(fontColor)
                views.setTextColor(R.id.tvWeek, color)
                views.setTextColor(R.id.tvDateDay, color)
                views.setTextColor(R.id.tvDateMonth, color)
                views.setTextColor(R.id.tvContent, color)
                views.setTextColor(R.id.tvAuthor, color)
                val fontSize = bigWidgetData.fontSize
                // Without a saved size, the content text keeps the size given in the layout.
                if (fontSize != null) {
                    views.setTextViewTextSize(R.id.tvContent, TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
                }

                try {
                    val width = AppUtils.dp2px(context, 180f)
                    val maxWidth = min(1050, AppUtils.dp2px(context, 250f))
                    // This reduces to width, since maxWidth × (width / maxWidth) = width. At
                    // density 3, width is 540 and maxWidth is min(1050, 750) = 750, giving
                    // 750×540. At density 5, 250dp is 1250, which is capped to 1050, and the
                    // height is 900.
                    val maxHeight = maxWidth.toFloat() * (width.toFloat() / maxWidth.toFloat())

                    val picUrl = bigWidgetData.bgPic
                    // get() blocks this coroutine's thread until Glide delivers the resized,
                    // rounded bitmap. A load failure arrives as an ExecutionException and is
                    // caught, so the text still updates without a new background.
                    val bitmap = Glide.with(context)
                        .asBitmap()
                        .override(maxWidth, maxHeight.toInt())
                        .transform(RoundedCorners(AppUtils.dp2px(context, 20f)))
                        .load(picUrl)
                        .submit()
                        .get()
                    views.setImageViewBitmap(R.id.ivBg, bitmap)
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            // 更新主推数据
            val accessToken = instance.accessToken
            val refreshToken = instance.refreshToken
            val data = withContext(Dispatchers.IO) {
                // The signature map is built from both token values and sent along with them in
                // the same request.
                val signMap = getSignMap(
                    mapOf(
                        "accessToken" to accessToken,
                        "refreshToken" to refreshToken
                    )
                )

                ApiManager.instance
                    .apiService.queryPushWordsByNow(signMap, accessToken, refreshToken)
            }

            val pushWordsRes = data.data
            if (pushWordsRes != null) {
                val pushTime = pushWordsRes.pushTime
                // Only the part before the first space is used as the date. If there is no space,
                // split[0] is the whole string.
                val split = pushTime.split(" ")

                // The weekday and lunar date share one view, separated by a space.
                views.setTextViewText(R.id.tvWeek, split[0].toWeek() + " " + split[0].toLunar())
                views.setTextViewText(R.id.tvDateDay, split[0].getDay())
                // The slash makes the two views read as day/month.
                views.setTextViewText(R.id.tvDateMonth, "/" + split[0].getMonth())
                views.setTextViewText(R.id.tvContent, pushWordsRes.indexWords)
                views.setTextViewText(R.id.tvAuthor, pushWordsRes.author.fixAuthor())
            }

            // Instruct the widget manager to update the widget
            if (componentName != null) {
                // This updates every placed instance of the provider, which the refresh broadcast
                // relies on.
                appWidgetManager.updateAppWidget(componentName, views)
            } else {
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }

    companion object {
        /**
         * onReceive compares incoming actions against this string to trigger a full refresh.
         */
        val REFRESH_ACTION = "android.appwidget.action.REFRESH.BIG"
    }
}
