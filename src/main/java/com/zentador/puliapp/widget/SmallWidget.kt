/*
 * Fills a small home-screen widget from stored style settings and a network request, then pushes
 * the result to the widget host. onUpdate handles each widget id the system passes. onReceive
 * handles REFRESH_ACTION by updating every instance of this provider through its ComponentName.
 * Both paths run updateAppWidget, which launches a coroutine that styles a RemoteViews from
 * smallWidgetData and loads the background bitmap on the IO dispatcher. It then attaches a tap
 * that opens LaunchActivity, fetches the current pushed words with the stored tokens, and only at
 * the end hands the views to the manager.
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
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.toMonthDay
import com.zentador.puliapp.utils.toWeek
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmallWidget : AppWidgetProvider()  {

    companion object {
        /**
         * Custom broadcast action; onReceive compares it with the incoming intent's action, so a
         * sender must use this exact string to trigger a refresh.
         */
        val REFRESH_ACTION = "android.appwidget.action.REFRESH.SMALL"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each id gets its own coroutine and its own network request, so three widgets mean three
        // fetches.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base call runs first so standard widget broadcasts still reach onUpdate; only the
        // refresh broadcast is handled below.
        super.onReceive(context, intent)
        val action = intent?.action
        if (action == REFRESH_ACTION && context != null) {
            val cn = ComponentName(context, SmallWidget::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The -1 id is never used, because the non-null ComponentName makes the final step
            // update all instances of this provider at once.
            updateAppWidget(context, appWidgetManager, -1, cn)
        }
    }


    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cn: ComponentName? = null,
    ) {
        // A failed request (offline, or the server's error) leaves the widget as it was.
        GlobalScope.launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
            val remoteViews = RemoteViews(context.packageName, R.layout.app_widgit_small)
            // With no stored style data, text colours, size and background stay as the layout sets
            // them, but the click and the text content are still set.
            val smallWidgetData = SharedPreferencesManager.instance.smallWidgetData
            if (smallWidgetData != null) {
                // An unparsable colour string throws here; the exception handler above catches it
                // and nothing is pushed to the widget.
                val colorInt = Color.parseColor(smallWidgetData.fontColor)
                remoteViews.setTextColor(R.id.tvWeek, colorInt)
                remoteViews.setTextColor(R.id.tvDate, colorInt)
                remoteViews.setTextColor(R.id.tvContent, colorInt)
                remoteViews.setTextColor(R.id.tvAuthor, colorInt)
                smallWidgetData.fontSize?.let {
                    remoteViews.setTextViewTextSize(R.id.tvContent, TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }

                //整张图
                try {
                    // Caps the bitmap side at 600 pixels: if dp2px returns 330 the bitmap is 330
                    // by 330, if it returns 700 it is 600 by 600.
                    val max = Math.min(600, AppUtils.dp2px(context, 110f))
                    // submit().get() blocks, so it runs on the IO dispatcher; if the load fails,
                    // the exception is caught below, ivBg keeps the layout's image and the rest
                    // still updates.
                    val bitmap = withContext(Dispatchers.IO) {
                        return@withContext Glide.with(context)
                            .asBitmap()
                            .override(max, max)
                            .transform(
                                RoundedCorners(
                                    AppUtils.dp2px(
                                        context,
                                        20f
                                    )
                                )
                            )
                            .load(smallWidgetData.bgPic)
                            .submit()
                            .get()
                    }
                    remoteViews.setImageViewBitmap(R.id.ivBg, bitmap)
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            //Intent
            val intent = Intent(context, LaunchActivity::class.java)
            // On Android 12 and later a PendingIntent must declare its mutability, hence
            // FLAG_IMMUTABLE; older versions use FLAG_UPDATE_CURRENT. Request code 0 makes every
            // update share one PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.flRoot,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                else PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))

            //set data
            val atk = SharedPreferencesManager.instance.accessToken
            val rtk = SharedPreferencesManager.instance.refreshToken
            // The request is signed from the two tokens through getSignMap, and the tokens are
            // also passed separately to the call.
            val word = withContext(Dispatchers.IO) {
                val params = mapOf("accessToken" to atk, "refreshToken" to rtk)
                val paramMap = params.getSignMap()
                return@withContext ApiManager.instance.apiService.queryPushWordsByNow(paramMap, atk, rtk)
            }
            // A null data field leaves the four text views with the layout's text, while colours,
            // image and click still apply.
            word.data?.let{
                // Keeps the text before the first space, so a time part is dropped; with no space
                // the whole string is used.
                val day  = it.pushTime.split(" ")[0]
                remoteViews.setTextViewText(R.id.tvWeek, day.toWeek())
                remoteViews.setTextViewText(R.id.tvDate, day.toMonthDay())
                remoteViews.setTextViewText(R.id.tvContent, it.indexWords)
                remoteViews.setTextViewText(R.id.tvAuthor, it.author.fixAuthor())
            }
           // A non-null cn comes only from the refresh broadcast and updates every instance;
           // otherwise only the single id from onUpdate is updated.
           if (cn != null) {
               appWidgetManager.updateAppWidget(cn, remoteViews)
           } else {
               appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
           }
        }
    }
}
