package com.zentador.puliapp

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.LaunchActivity
import com.zentador.puliapp.screen.MainActivity
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.utils.SharedPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import puliserver.ApiServer

class LaunchTest : AppTest() {
    private val prefs get() = SharedPreferencesManager.instance
    private val hour = 60 * 60 * 1000L

    /** Waits for the next activity the app starts and returns its intent. */
    private fun waitForStart(): Intent {
        var next: Intent? = null
        waitFor { nextStarted()?.also { next = it } != null }
        return next!!
    }

    private fun launchIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun start(intent: Intent = launchIntent()) = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()

    /** Starts the splash, taps the countdown when it shows, and returns the screen that opens. */
    private fun skip(intent: Intent = launchIntent()): Intent {
        val launch = start(intent)
        val tv = launch.get().findViewById<TextView>(R.id.tvCountdown)
        waitFor { tv.text.toString() == "5 | 跳过" }
        tv.performClick()
        val next = waitForStart()
        launch.destroy()
        return next
    }

    /** Launch job: the config is stored, the splash counts down 5..1 over its image, then signed out opens login. */
    @Test
    fun splashCountsDownThenOpensLogin() {
        val activity = start().get()
        val tv = activity.findViewById<TextView>(R.id.tvCountdown)
        waitFor { tv.text.toString() == "5 | 跳过" }
        assertEquals("1.0.3", appConfig!!.androidVersion)
        assertNotNull(activity.findViewById<ImageView>(R.id.ivSplash).drawable)
        waitFor { tv.text.toString() == "1 | 跳过" }
        assertEquals(CodeLoginActivity::class.java.name, waitForStart().component!!.className)
        assertTrue(activity.isFinishing)
    }

    /** next(): fresh tokens open MainActivity with the push URL; near expiry refreshes; expired or refused signs out. */
    @Test
    fun routesByTokenState() {
        signIn("13900139001")
        val main = skip(launchIntent().putExtra("notification_web_url", "http://127.0.0.1:8963/files/home.html"))
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("http://127.0.0.1:8963/files/home.html", main.getStringExtra(MainActivity.JUMP_URL))

        val old = prefs.accessToken
        prefs.accessTokenExpire = System.currentTimeMillis() + hour
        assertEquals(MainActivity::class.java.name, skip().component!!.className)
        assertNotEquals(old, prefs.accessToken)
        assertTrue(prefs.accessTokenExpire > System.currentTimeMillis() + 24 * hour)

        prefs.accessTokenExpire = System.currentTimeMillis() - hour
        prefs.refreshTokenExpire = System.currentTimeMillis() - hour
        assertEquals(CodeLoginActivity::class.java.name, skip().component!!.className)
        assertEquals("", prefs.accessToken)

        signIn("13900139001")
        prefs.refreshToken = "unknown"
        prefs.accessTokenExpire = System.currentTimeMillis() + hour
        assertEquals(CodeLoginActivity::class.java.name, skip().component!!.className)
        assertEquals("登录已过期", ShadowToast.getTextOfLatestToast())
        assertEquals("", prefs.accessToken)
    }

    /** Skip tapped twice after a pause and resume: one config request, one refresh, one route, and the session stays. */
    @Test
    fun routesOnce() {
        signIn("13900139002")
        prefs.accessTokenExpire = System.currentTimeMillis() + hour
        val launch = start()
        val tv = launch.get().findViewById<TextView>(R.id.tvCountdown)
        waitFor { tv.text.toString() == "5 | 跳过" }
        appConfig = null
        launch.pause().resume()
        tv.performClick()
        tv.performClick()
        assertEquals(MainActivity::class.java.name, waitForStart().component!!.className)
        settle(8000)
        assertNull(nextStarted())
        assertNull(appConfig)
        assertNotEquals("", prefs.accessToken)
    }

    /** A splash image that fails to load skips the countdown and routes. */
    @Test
    fun splashImageFailsThenRoutes() {
        Glide.tearDown()
        start()
        waitFor { appConfig != null }
        ApiServer.stop()
        assertEquals(CodeLoginActivity::class.java.name, waitForStart().component!!.className)
    }

    /** A config request cut by a closed screen, or by a lost connection (then the retry dialog), keeps the session. */
    @Test
    fun configFailureKeepsSession() {
        signIn("13900139003")
        start().destroy()
        settle(1000)
        assertNull(nextStarted())
        ApiServer.stop()
        start()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("无法连接到网络，请检查网络后重试", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvContent).text.toString())
        assertNull(nextStarted())
        assertNotEquals("", prefs.accessToken)
    }

    /** No network: the retry dialog shows; 重试 asks again, and with the network back the config loads. */
    @Test
    fun retriesWithoutNetwork() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setActiveNetworkInfo(null)
        start()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("无法连接到网络，请检查网络后重试", dialog.findViewById<TextView>(R.id.tvContent).text.toString())
        val retry = dialog.findViewById<TextView>(R.id.tvConfirm)
        assertEquals("重试", retry.text.toString())
        retry.performClick()
        assertTrue(dialog.isShowing)
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        retry.performClick()
        assertTrue(!dialog.isShowing)
        waitFor { appConfig != null }
    }
}
