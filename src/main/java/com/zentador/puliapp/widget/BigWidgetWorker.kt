/*
 * Refreshes the large home-screen widget: doWork fetches the current pushed words on the IO
 * dispatcher, and updateWidget builds a new RemoteViews from that content, a text style and a
 * rounded background bitmap. It then pushes the result to every BigWidget instance. The style
 * comes from the shared bigAppWidgetBean when it is set, else from stored preferences, and the
 * shared bean is cleared after one use. Both the request and the image load are awaited on the
 * worker thread.
 */
package com.zentador.puliapp.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.zentador.puliapp.R
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.bean.AppWidgetContentBean
import com.zentador.puliapp.core.bigAppWidgetBean
import com.zentador.puliapp.utils.AppUtils
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.fixAuthor
import com.zentador.puliapp.utils.getDay
import com.zentador.puliapp.utils.getMonth
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.toLunar
import com.zentador.puliapp.utils.toWeek
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class BigWidgetWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        // runBlocking holds the worker thread until the request and the widget update finish, so
        // success is only returned after both.
        return runBlocking {
            Log.i("big_widget===", "doWork")
            val accessToken = SharedPreferencesManager.instance.accessToken
            val refreshToken = SharedPreferencesManager.instance.refreshToken
            val data = withContext(Dispatchers.IO) {
                ApiManager.instance.apiService
                    .queryPushWordsByNow(getSignMap(mapOf(
                        "accessToken" to accessToken,
                        "refreshToken" to refreshToken
                    )), accessToken, refreshToken)
            }
            Log.i("big_widget===", "doWork data:${data}")
            // data.data may be null; updateWidget still applies the style and background and
            // updates the widget, leaving the text views as the layout defines them.
            updateWidget(applicationContext, data.data)
            return@runBlocking Result.success()
        }
    }

    private fun updateWidget(context: Context, bean: AppWidgetContentBean?) {
        Log.i("big_widget===", "updateWidget")
        val views = RemoteViews(context.packageName, R.layout.app_widgit_big)
        // Each run builds a fresh RemoteViews that replaces the whole widget, so the style, once
        // its one-off bean is cleared, comes from the stored widget data.
        (bigAppWidgetBean ?: SharedPreferencesManager.instance.bigWidgetData)?.let {
            // fontColor must be in a form Color.parseColor accepts, such as #RRGGBB; the same
            // colour goes to all five text views.
            val page = Color.parseColor(it.fontColor)
            views.setTextColor(R.id.tvWeek, page)
            views.setTextColor(R.id.tvDateDay, page)
            views.setTextColor(R.id.tvDateMonth, page)
            views.setTextColor(R.id.tvContent, page)
            views.setTextColor(R.id.tvAuthor, page)

            it.fontSize?.let { fontSize ->
                views.setTextViewTextSize(R.id.tvContent, TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
            }
            //设置背景
            try {
                // A 1080 px wide screen gives quarterWidth 270, so the bitmap is 1080 by 810
                // (4:3), with each side raised to its dp2px floor when smaller; 1081 px also gives
                // 1080 because integer division drops the remainder.
                val quarterWidth = AppUtils.getPhoneWidthPixels(context) / 4
                val viewWidth = (quarterWidth * 4).coerceAtLeast(AppUtils.dp2px(context, 295 + 30f))
                val viewHeight = (quarterWidth * 3).coerceAtLeast(AppUtils.dp2px(context, 320 + 30f))
                // submit().get() blocks until Glide delivers the bitmap; if the load fails or is
                // interrupted, ivBg keeps its layout image and the rest of the update goes on.
                val bitmap = Glide.with(context)
                    .asBitmap()
                    .override(viewWidth, viewHeight)
                    .transform(RoundedCorners(AppUtils.dp2px(context, 20f)))
                    .load(it.bgPic)
                    .submit()
                    .get()
                views.setImageViewBitmap(R.id.ivBg, bitmap)
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            bigAppWidgetBean = null
        }
        bean?.let {
            // The date helpers get only the text before the first space; a pushTime with no space
            // is passed through whole.
            val time = it.pushTime.split(" ")[0]
            val week = time.toWeek()
            views.setTextViewText(R.id.tvWeek, "${week} ${time.toLunar()}")
            views.setTextViewText(R.id.tvDateDay, time.getDay())
            views.setTextViewText(R.id.tvDateMonth, "/${time.getMonth()}")
            views.setTextViewText(R.id.tvContent, it.indexWords)
            views.setTextViewText(R.id.tvAuthor, it.author.fixAuthor())
        }

        AppWidgetManager.getInstance(context)
            .updateAppWidget(ComponentName(context, BigWidget::class.java), views)
    }

}
