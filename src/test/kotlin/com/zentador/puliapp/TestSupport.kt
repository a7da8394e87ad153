package com.zentador.puliapp

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.bean.SmsLoginBean
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.eventbus.EventBus
import com.zentador.puliapp.utils.getSignMap
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import puliserver.ApiServer

/** Base of the app's tests: the API server stand-in runs, and no app state is left from an earlier test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startClean() {
        startServer()
        EventBus.unregisterAllEvents()
        appConfig = null
    }
}

/** Starts the API server stand-in on the build's API domain, unless one already listens there. */
fun startServer() {
    try {
        ApiServer.start(URI(BuildConfig.API_DOMAIN).port)
    } catch (e: Exception) {
        println("API server: using the one already running (${e.message})")
    }
}

/** Runs the main looper, its clock moving on, until [done] holds, while IO threads finish their calls. */
fun waitFor(done: () -> Boolean) {
    val end = System.nanoTime() + 15_000_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        settle(50)
    }
}

/** Runs the main looper [ms] of its clock on, [pause] ms of real time a 50 ms step, while other threads work. */
fun settle(ms: Long, pause: Long = 5) = repeat((ms / 50).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(pause)
}

/** Signs a user in through the server's SMS code login and stores the session as the app does. */
fun signIn(phone: String = "13900139000"): SmsLoginBean = runBlocking {
    val api = ApiManager.instance.apiService
    api.sendSms(getSignMap(mapOf("phoneNo" to phone)), phone)
    val code = ApiServer.sentCode(phone)
    api.smsLogin(getSignMap(mapOf("phoneNo" to phone, "smsCode" to code)), phone, code).data!!
}.also { SharedPreferencesManager.instance.loginSuccess(it) }

/** The next activity the app started, or null. */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Plays the page: hands the bridge client a URL, as the WebView does when the page navigates. */
fun BridgeWebView.navigate(url: String): Boolean = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this,
    object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

/** The page calls the bridge handler [name] with [data]. */
fun BridgeWebView.callFromPage(name: String, data: String = "") =
    navigate("jsbridge://call?handlerName=$name&callbackId=cb&data=" + URLEncoder.encode(data, "UTF-8"))

/** The arguments of the last javascript: call the app made on the page, e.g. [callbackId, answer]. */
fun BridgeWebView.lastPageCall(): JSONArray =
    JSONArray("[" + shadowOf(this).lastLoadedUrl.substringAfter("(").substringBeforeLast(")") + "]")
