/*
 * Renders a medium home-screen widget showing the current pushed words, with a date line, author
 * and a styled background. onUpdate and a custom refresh broadcast both go through
 * updateAppWidget. updateAppWidget runs in a coroutine that builds fresh RemoteViews, applies the
 * saved color, font size and background, then queries the server. Only after all that does it hand
 * the views to AppWidgetManager. Image loading and the network call run on the IO dispatcher, and
 * an uncaught error skips the final update.
 */
package com.zentador.puliapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.zentador.puliapp.R
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.bean.AppWidgetBean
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

class MiddleWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // each widget instance
        for (appWidgetId in appWidgetIds) {
            // Each id gets its own coroutine and its own server request.
            this.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class turns the standard update broadcast into onUpdate, so this method only
        // adds handling for REFRESH_ACTION.
        super.onReceive(context, intent)
        if (intent?.action == REFRESH_ACTION && context!=null) {
            val componentName = ComponentName(context, MiddleWidget::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The -1 id is never used, because a non-null componentName makes the final step
            // update every instance of this provider at once.
            updateAppWidget(context, appWidgetManager, -1, componentName)
        }
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, componentName: ComponentName? = null) {
        // A failed request (offline, or the server's error) leaves the widget as it was.
        GlobalScope.launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {//开启协程
            // The views start from the layout defaults on every call, so anything not set below
            // shows its default rather than a previous value.
            val views = RemoteViews(context.packageName, R.layout.app_widgit_medium)
            val intent = Intent(context, LaunchActivity::class.java)
            // From Android 12 a PendingIntent needs an explicit mutability flag, hence the branch.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            views.setOnClickPendingIntent(R.id.flRoot, pendingIntent)

            val data: AppWidgetBean? = SharedPreferencesManager.instance.middleWidgetData
            data?.let {
                // An unparsable fontColor makes parseColor throw, which ends the coroutine in the
                // handler without updating the widget.
                val color = Color.parseColor(it.fontColor)
                views.setTextColor(R.id.tvWeek, color)
                views.setTextColor(R.id.tvDateDay, color)
                views.setTextColor(R.id.tvDateMonth, color)
                views.setTextColor(R.id.tvContent, color)
                views.setTextColor(R.id.tvAuthor, color)
                it.fontSize?.let { fontSize ->
                    views.setTextViewTextSize(
                        R.id.tvContent,
                        TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat()
                    )
                }
                try {
                    //图片加载 不居中
                    val width = AppUtils.dp2px(context, 110f)//布局的宽
                    val maxSize = 1050
                    // The pixel height is capped at 1050.
                    val height = min(maxSize, AppUtils.dp2px(context, 250f))
                    val dpScale = width / height.toFloat()
                    // finalHeight works out to width, give or take float rounding. For example,
                    // with width 330 and height 750, dpScale is 0.44 and finalHeight is 330, so
                    // Glide is asked for a bitmap 750 wide and 330 tall.
                    val finalHeight = height * dpScale//求出该屏幕下实际dp高度
                    // submit().get() blocks until the bitmap is ready, which is why it runs off
                    // the main thread.
                    val bitmap: Bitmap = withContext(Dispatchers.IO) {
                        Glide.with(context).asBitmap().override(height, finalHeight.toInt())
                            .transform(RoundedCorners(AppUtils.dp2px(context, 20f)))
                            .load(
                                it.bgPic
                            )
                            .submit().get()
                    }
                    views.setImageViewBitmap(R.id.ivBg, bitmap)
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            val accessToken = SharedPreferencesManager.instance.accessToken
            val refreshToken = SharedPreferencesManager.instance.refreshToken
            // Any exception from this call is not caught here and goes to the coroutine's handler.
            val responseBean = withContext(Dispatchers.IO) {
                ApiManager.instance.apiService.queryPushWordsByNow(
                    getSignMap(
                        mapOf(
                            "accessToken" to accessToken,
                            "refreshToken" to refreshToken
                        )
                    ), accessToken, refreshToken
                )
            }
            // When data is null, the text views keep their layout defaults while colors and
            // background still apply.
            responseBean.data?.let {
                // Only the part of pushTime before the first space is kept, or the whole string if
                // there is no space.
                val time = it.pushTime.split(" ")[0]

                views.setTextViewText(R.id.tvWeek, time.toWeek() + " " + time.toLunar())
                views.setTextViewText(R.id.tvDateDay, time.getDay())
                views.setTextViewText(R.id.tvDateMonth, "/" + time.getMonth())

                views.setTextViewText(R.id.tvContent, it.indexWords)
                views.setTextViewText(R.id.tvAuthor, it.author.fixAuthor())
            }

            // Exactly one update runs: the whole provider for a refresh broadcast, or the single
            // id from onUpdate.
            componentName?.let {
                appWidgetManager.updateAppWidget(it, views)
            } ?: appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    companion object {
        /**
         * onReceive compares incoming actions against this string, so a sender must use it
         * exactly.
         */
        val REFRESH_ACTION = "android.appwidget.action.REFRESH.MIDDLE"
    }
}
