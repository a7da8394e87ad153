/*
 * Fetches the current push words from the API with the stored tokens and redraws every small
 * home-screen widget with them. doWork waits on a coroutine that makes the network call on the IO
 * dispatcher, then hands any non-null result to updateWidget. updateWidget builds one RemoteViews,
 * styles it from the shared smallAppWidgetBean or the stored widget data, loads the background
 * synchronously through Glide, fills in the text and pushes it to the SmallWidget provider.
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
import com.zentador.puliapp.core.smallAppWidgetBean
import com.zentador.puliapp.utils.AppUtils
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.fixAuthor
import com.zentador.puliapp.utils.toMonthDay
import com.zentador.puliapp.utils.toWeek
import com.zentador.puliapp.utils.getSignMap

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SmallWidgetWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * runBlocking lets this synchronous Worker wait for the suspend API call, and success is
     * returned even when no data arrives, so WorkManager schedules no retry.
     */
    override fun doWork(): Result {
        return runBlocking {
            Log.i("small_widget===", "doWork")
            val accessToken= SharedPreferencesManager.instance.accessToken
            val refreshToken= SharedPreferencesManager.instance.refreshToken
            val data = withContext(Dispatchers.IO) {
                // The sign map is built from both tokens, which are also passed as separate
                // arguments.
                ApiManager.instance.apiService.queryPushWordsByNow(getSignMap(mapOf("accessToken" to accessToken,"refreshToken" to refreshToken)),accessToken,refreshToken)
            }
            Log.i("small_widget===", "doWork data:$data")
            // With null data the widget keeps whatever it last showed.
            if (null != data.data) {
                updateWidget(applicationContext, data.data!!)
            }
            Result.success()
        }
    }

    private fun updateWidget(context: Context, bean: AppWidgetContentBean) {
        Log.i("small_widget===", "updateWidget")
        val views =
            RemoteViews(context.packageName, R.layout.app_widgit_small) //找到你的widget布局
        val manager: AppWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, SmallWidget::class.java)

        // The whole widget is replaced, so the style, once its one-off smallAppWidgetBean is
        // cleared, comes from the stored widget data.
        (smallAppWidgetBean ?: SharedPreferencesManager.instance.smallWidgetData)?.let {
            // fontColor must be a string Color.parseColor accepts, such as #RRGGBB, and the same
            // colour goes to all four text views.
            views.setTextColor(R.id.tvWeek, Color.parseColor(it.fontColor))
            views.setTextColor(R.id.tvDate, Color.parseColor(it.fontColor))
            views.setTextColor(R.id.tvContent, Color.parseColor(it.fontColor))
            views.setTextColor(R.id.tvAuthor, Color.parseColor(it.fontColor))
            // Only the content text gets a custom size, in sp; the other views keep their layout
            // sizes.
            if (null != it.fontSize) {
                views.setTextViewTextSize(
                    R.id.tvContent,
                    TypedValue.COMPLEX_UNIT_SP,
                    it.fontSize!!.toFloat()
                )
            }

            try {
                // Half the screen width, but never smaller than 152dp
                val width = maxOf(AppUtils.getPhoneWidthPixels(context) / 4 * 2, AppUtils.dp2px(context, 152f))
                // Height uses the same formula as width, so the bitmap is square: a 1080px-wide
                // screen gives 1080 / 4 * 2 = 540px, unless 152dp is larger.
                val height = maxOf(AppUtils.getPhoneWidthPixels(context) / 4 * 2, AppUtils.dp2px(context, 152f))
                val target = Glide.with(context).asBitmap().override(width, height)
                    .transform(RoundedCorners(AppUtils.dp2px(context, 20f))).load(it.bgPic).submit()
                // get() blocks until Glide finishes, which is only allowed off the main thread; on
                // failure the background is left unset and the rest still updates.
                val bitmap = target.get()
                views.setImageViewBitmap(R.id.ivBg, bitmap)
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // Clearing it makes later runs fall back to the stored widget data.
            smallAppWidgetBean = null
        }
        val pushTime = bean.pushTime
        // Only the text before the first space is used for weekday and date; with no space the
        // whole string is used.
        val split = pushTime.split(" ")
        val time = split[0]
        views.setTextViewText(R.id.tvWeek, time.toWeek())
        views.setTextViewText(R.id.tvDate, time.toMonthDay())
        views.setTextViewText(R.id.tvContent, bean.indexWords)
        views.setTextViewText(R.id.tvAuthor, bean.author.fixAuthor())
        manager.updateAppWidget(componentName, views);
    }

}
