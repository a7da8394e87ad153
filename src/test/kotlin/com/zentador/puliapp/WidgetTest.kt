package com.zentador.puliapp

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.bean.AppWidgetBean
import com.zentador.puliapp.screen.LaunchActivity
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.toLunar
import com.zentador.puliapp.widget.BigWidget
import com.zentador.puliapp.widget.MiddleWidget
import com.zentador.puliapp.widget.SmallWidget
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import puliserver.ApiServer
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class WidgetTest : AppTest() {
    private val manager get() = AppWidgetManager.getInstance(app)

    /** The server's word of the day, and the week day ("周X") of its date. */
    private val word by lazy {
        runBlocking { ApiManager.instance.apiService.queryPushWordsByNow(getSignMap(mapOf("accessToken" to "", "refreshToken" to "")), "", "").data!! }
    }
    private val day get() = word.pushTime.substringBefore(" ")
    private val week get() = "周" + "一二三四五六日"[LocalDate.parse(day).dayOfWeek.value - 1]

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Places [widget] (onUpdate draws it with no stored style: the layout's colours), then stores the page's style
     * and sends [action] as MainActivity does; the system's widget service is played by handing a provider-wide
     * update to each placed instance. Returns the widget's view, its taps checked to open LaunchActivity.
     */
    private fun place(widget: Class<out AppWidgetProvider>, layout: Int, action: String, store: (AppWidgetBean) -> Unit): View {
        val shadow = shadowOf(manager)
        val service = Class.forName("com.android.internal.appwidget.IAppWidgetService")
        val refreshed = AtomicBoolean()
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, m, a ->
            if (m.name == "updateAppWidgetProvider") {
                manager.updateAppWidget(manager.getAppWidgetIds(a[0] as ComponentName), a[1] as RemoteViews)
                refreshed.set(true)
            }
            null
        })
        val id = shadow.createWidget(widget, layout)
        waitFor { shadow.getViewFor(id).text(R.id.tvAuthor) == word.author }
        val plain = shadow.getViewFor(id)
        assertEquals(word.indexWords, plain.text(R.id.tvContent))
        assertEquals(app.getColor(R.color.textColorPrimary), plain.findViewById<TextView>(R.id.tvWeek).currentTextColor)
        store(AppWidgetBean(1, "#112233", 20, BuildConfig.API_DOMAIN + "/files/background.png"))
        app.sendBroadcast(Intent().setClass(app, widget).setAction(action))
        waitFor { refreshed.get() }
        val v = shadow.getViewFor(id)
        assertEquals(Color.parseColor("#112233"), v.findViewById<TextView>(R.id.tvWeek).currentTextColor)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, app.resources.displayMetrics),
            v.findViewById<TextView>(R.id.tvContent).textSize)
        assertEquals(Color.parseColor("#112233"), v.findViewById<TextView>(R.id.tvAuthor).currentTextColor)
        assertTrue(v.findViewById<ImageView>(R.id.ivBg).drawable is BitmapDrawable)
        v.findViewById<View>(R.id.flRoot).performClick()
        assertEquals(LaunchActivity::class.java.name, nextStarted()!!.component!!.className)
        return v
    }

    /** Offline, a refresh of each widget leaves it as it was: no error escapes to end the app. */
    @Test
    fun offlineRefreshKeepsRunning() {
        val escaped = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> escaped.add(e) }
        try {
            ApiServer.stop()
            for ((widget, action) in listOf(SmallWidget::class.java to SmallWidget.REFRESH_ACTION,
                    MiddleWidget::class.java to MiddleWidget.REFRESH_ACTION, BigWidget::class.java to BigWidget.REFRESH_ACTION)) {
                app.sendBroadcast(Intent().setClass(app, widget).setAction(action))
            }
            settle(1000, pause = 50)
            assertEquals(listOf<Throwable>(), escaped)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    /** SmallWidget draws 周X, MM-dd, the words and author, in the stored style; a tap opens the app. */
    @Test
    fun smallWidget() {
        val v = place(SmallWidget::class.java, R.layout.app_widgit_small, SmallWidget.REFRESH_ACTION) {
            SharedPreferencesManager.instance.smallWidgetData = it
        }
        assertEquals(week to day.substring(5), v.text(R.id.tvWeek) to v.text(R.id.tvDate))
    }

    /** MiddleWidget draws "周X lunar", dd and "/MM", the words and author, in the stored style; a tap opens the app. */
    @Test
    fun middleWidget() {
        val v = place(MiddleWidget::class.java, R.layout.app_widgit_medium, MiddleWidget.REFRESH_ACTION) {
            SharedPreferencesManager.instance.middleWidgetData = it
        }
        assertEquals("$week ${day.toLunar()}", v.text(R.id.tvWeek))
        assertEquals(day.substring(8) to "/" + day.substring(5, 7), v.text(R.id.tvDateDay) to v.text(R.id.tvDateMonth))
    }

    /** BigWidget draws "周X lunar", dd and "/MM", the words and author, in the stored style; a tap opens the app. */
    @Test
    fun bigWidget() {
        val v = place(BigWidget::class.java, R.layout.app_widgit_big, BigWidget.REFRESH_ACTION) {
            SharedPreferencesManager.instance.bigWidgetData = it
        }
        assertEquals("$week ${day.toLunar()}", v.text(R.id.tvWeek))
        assertEquals(day.substring(8) to "/" + day.substring(5, 7), v.text(R.id.tvDateDay) to v.text(R.id.tvDateMonth))
    }
}
