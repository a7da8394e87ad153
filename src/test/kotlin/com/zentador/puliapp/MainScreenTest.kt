/*
 * Runs MainActivity and its web bridge under Robolectric against ApiServer. startMain fetches the
 * config into the static appConfig, optionally changed by edit, then lets MainActivity.launch
 * build the start intent and sets up the activity from that intent. Every test depends on that
 * order. Page calls go in through callFromPage on the WebView, and answers are read back from the
 * last javascript: URL it loaded. answer and shareNotice sort those into callback results and
 * share notices. Toasts, dialogs, started intents, stored preferences and saved files are the
 * other outputs the tests check.
 */
package com.zentador.puliapp

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.RSAUtils
import com.zentador.puliapp.api.bean.ConfigBean
import com.zentador.puliapp.core.BASES_DOMAIN
import com.zentador.puliapp.core.PAY_REFERER
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.LaunchActivity
import com.zentador.puliapp.screen.MainActivity
import com.zentador.puliapp.screen.SettingActivity
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.screen.web.WebActivity
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.widget.SmallWidget
import com.zentador.puliapp.wxapi.WXEntryActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import puliserver.ApiServer

class MainScreenTest : AppTest() {
    /**
     * An image on the test server's domain, used as the share icon, the widget background and the
     * picture to save.
     */
    private val pic = "$BASES_DOMAIN/files/background.png"

    /** Loads the server's config (as LaunchActivity does), changed by [edit]; opens MainActivity as LaunchActivity does. */
    private fun startMain(jumpUrl: String? = null, edit: (ConfigBean) -> ConfigBean = { it }): ActivityController<MainActivity> {
        // let(edit) runs only on non-null data; a missing config is stored as null and edit is
        // skipped.
        appConfig = runBlocking { ApiManager.instance.apiService.getConfig(getSignMap()).data }?.let(edit)
        // The LaunchActivity is built but not set up; it serves only as the Context that launch
        // starts from, and jumpUrl travels in the intent launch builds.
        MainActivity.launch(Robolectric.buildActivity(LaunchActivity::class.java).get(), jumpUrl)
        // The activity is built from the intent launch just started, so it sees the same extras it
        // would get in the app.
        return Robolectric.buildActivity(MainActivity::class.java, nextStarted()).setup()
    }

    private fun main() = startMain().get()

    /** The last call the app made on the page (answer or native call), or null. */
    private fun MainActivity.page() =
        shadowOf(webView).lastLoadedUrl?.takeIf { it.startsWith("javascript:") }?.let { webView.lastPageCall() }

    /**
     * Index 0 of the recorded call is the function name and index 1 its argument; a call to cb
     * with "true" yields "true".
     */
    private fun MainActivity.answer() = page()?.takeIf { it.getString(0) == "cb" }?.getString(1)

    private fun MainActivity.shareNotice() =
        page()?.takeIf { it.getString(0) == "shareResultNotice" }?.let { JSONObject(it.getString(1)) }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Null when there is no dialog or the latest one is closed, so text from a dismissed dialog is
     * never returned.
     */
    private fun latestDialogText() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.tvContent)?.text?.toString()

    /** Main start: home URL loaded, push alias from the stored userId, JUMP_URL (also via onNewIntent) opens WebActivity. */
    @Test
    fun mainStart() {
        // userId is stored before start so the alias set during start can use it.
        SharedPreferencesManager.instance.userId = "10001"
        val main = startMain("$BASES_DOMAIN/files/privacy.html")
        // The first page loaded is the home URL from the fetched config.
        assertEquals(appConfig!!.appHomeUrl, shadowOf(main.get().webView).lastLoadedUrl)
        assertEquals("pl_10001", JPushInterface.getAlias(app))
        // The jumpUrl passed to launch opens WebActivity at start, with the URL in params_url.
        var web = nextStarted()!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("$BASES_DOMAIN/files/privacy.html", web.getStringExtra("params_url"))
        // newIntent delivers a second JUMP_URL to the running activity, and it must open a second
        // WebActivity.
        main.newIntent(Intent().putExtra(MainActivity.JUMP_URL, "$BASES_DOMAIN/files/agreement.html"))
        web = nextStarted()!!
        assertEquals("$BASES_DOMAIN/files/agreement.html", web.getStringExtra("params_url"))
    }

    /** Update check: newer androidVersion -> updateAppDialog; forceUpdateApp 1 -> no cancel button, not cancelable; same version -> none. */
    @Test
    fun updateDialogs() {
        // With the unedited config, the plain update dialog shows.
        assertTrue(main().updateAppDialog.isShowing)
        // copy changes a single field of the fetched config before start, here forceUpdateApp to
        // 1.
        val forced = startMain { it.copy(forceUpdateApp = 1) }.get().forceUpdateAppDialog
        assertTrue(forced.isShowing)
        assertFalse(shadowOf(forced).isCancelable)
        // The forced dialog cannot be cancelled and hides its cancel button.
        assertEquals(View.GONE, forced.findViewById<TextView>(R.id.tvCancel).visibility)
        // With androidVersion set to 1.0.2, neither dialog shows.
        val same = startMain { it.copy(androidVersion = "1.0.2") }.get()
        assertFalse(same.updateAppDialog.isShowing || same.forceUpdateAppDialog.isShowing)
    }

    /** getSign answers the page with a signature of signContent that verifies with the public key. */
    @Test
    fun getSign() {
        val main = main()
        // checkSign with ApiServer's public key verifies the answer, so any change to the signed
        // text or the key makes it fail.
        main.webView.callFromPage("getSign", """{"signContent":"a=1&nonce=n1"}""")
        assertTrue(RSAUtils.checkSign("a=1&nonce=n1", main.answer(), ApiServer.PUBLIC_KEY))
    }

    /** getUserToken answers the live access token. */
    @Test
    fun getUserToken() {
        // signIn returns the session it stored, and the answer must be that access token
        // unchanged.
        val session = signIn()
        val main = main()
        main.webView.callFromPage("getUserToken")
        assertEquals(session.accessToken, main.answer())
    }

    /** A page of another site gets neither the token nor a signature: both answer "". */
    @Test
    fun bridgeAnswersOnlyAppPages() {
        signIn()
        val main = main()
        // Loading another site makes it the current page for the call that follows.
        main.webView.loadUrl("https://other.example/page.html")
        main.webView.callFromPage("getUserToken")
        // Refusal is an empty string, not null: the page still gets a cb answer.
        assertEquals("", main.answer())
        // Loaded again because the previous answer left a javascript: URL as the last load.
        main.webView.loadUrl("https://other.example/page.html")
        main.webView.callFromPage("getSign", """{"signContent":"a=1"}""")
        assertEquals("", main.answer())
    }

    /** getUserToken: expired access + live refresh -> refreshed and stored; both expired -> "" and the login screen. */
    @Test
    fun getUserTokenRefreshOrLogin() {
        val old = signIn()
        val prefs = SharedPreferencesManager.instance
        // One millisecond in the past expires the access token, while the refresh token from
        // signIn stays live.
        prefs.accessTokenExpire = System.currentTimeMillis() - 1
        val main = main()
        main.webView.callFromPage("getUserToken")
        // The refresh needs a server round trip, so the answer arrives later.
        waitFor { main.answer() != null }
        // The answer is a new token, and it is the one now stored.
        assertTrue(main.answer() != old.accessToken && main.answer() == prefs.accessToken)
        assertTrue(prefs.accessTokenExpire > System.currentTimeMillis())
        prefs.accessTokenExpire = 0
        // Zero for both expiries means both tokens have expired, so no refresh is possible.
        prefs.refreshTokenExpire = 0
        main.webView.loadUrl(appConfig!!.appHomeUrl) // the page, not the bridge's last javascript: call
        main.webView.callFromPage("getUserToken")
        assertEquals("", main.answer())
        // With no usable token, the app opens CodeLoginActivity and finishes the main screen.
        assertEquals(CodeLoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(main.isFinishing)
    }

    /** appShare to qq goes through the QQ SDK and its outcome comes back to the page as shareResultNotice. */
    @Test
    fun appShareQQ() {
        val main = main()
        // The key is spelled plateform in the call, and the notice echoes it with that spelling.
        main.webView.callFromPage("appShare", """{"plateform":"qq","title":"禅","desc":"d","icon":"$pic","url":"$BASES_DOMAIN"}""")
        waitFor { main.shareNotice() != null }
        // shareStatus is the string "true", not a Boolean.
        assertEquals("true", main.shareNotice()!!.getString("shareStatus"))
        assertEquals("qq", main.shareNotice()!!.getString("plateform"))
    }

    /** wordShare: qq image share succeeds; weixin / sina without their apps toast; a WXEntryActivity share response reaches the page. */
    @Test
    fun wordShare() {
        val main = main()
        main.webView.callFromPage("wordShare", """{"plateform":"qq","picContent":"$pic"}""")
        waitFor { main.shareNotice() != null }
        assertEquals("true", main.shareNotice()!!.getString("shareStatus"))
        main.webView.callFromPage("wordShare", """{"plateform":"weixin","picContent":"$pic"}""")
        // WeChat is not installed on the test device, so the call ends in a toast.
        waitFor { toast() == "未安装微信" }
        // errCode 0 is ERR_OK. The response goes to WXEntryActivity as WeChat would deliver it and
        // must reach the page as a weixin notice.
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().onResp(SendMessageToWX.Resp().apply { errCode = 0 })
        waitFor { main.shareNotice()?.getString("plateform") == "weixin" }
        assertEquals("true", main.shareNotice()!!.getString("shareStatus"))
        main.webView.callFromPage("wordShare", """{"plateform":"sina","picContent":"$pic"}""")
        waitFor { toast() == "没有安装微博" }
    }

    /** setModule: denied shortcut permission -> settings dialog; placed widget -> stored, REFRESH_ACTION sent; none placed -> pin request. */
    @Test
    fun setModule() {
        val main = main()
        val bean = """{"type":1,"fontColor":"#333333","fontSize":16,"bgPic":"$pic"}"""
        main.webView.callFromPage("setModule", bean)
        // Before pinning is enabled, the first call ends in the settings dialog.
        assertEquals("添加创建桌面快捷方式才可以添加小组件", latestDialogText())
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.setRequestPinAppWidgetSupported(true)
        // Turning on pin support and placing a SmallWidget switches the next call to updating the
        // placed widget.
        widgets.createWidget(SmallWidget::class.java, R.layout.app_widgit_small)
        main.webView.callFromPage("setModule", bean)
        waitFor { toast() == "更新小组件成功" }
        // The last broadcast must be the widget refresh.
        assertEquals(SmallWidget.REFRESH_ACTION, shadowOf(app).broadcastIntents.last().action)
        // Type 1 data is stored as smallWidgetData.
        assertEquals("#333333", SharedPreferencesManager.instance.smallWidgetData!!.fontColor)
        // The same bean with type 2: no such widget is placed, so the app asks to pin one and
        // stores middleWidgetData.
        main.webView.callFromPage("setModule", bean.replace("\"type\":1", "\"type\":2"))
        waitFor { toast() == "添加小组件成功" }
        assertEquals(16, SharedPreferencesManager.instance.middleWidgetData!!.fontSize)
    }

    /** savePic with the storage permission saves a JPEG under Pictures/puli and answers "true". */
    @Test
    fun savePic() {
        // Granting before start lets savePic save without asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = main()
        main.webView.callFromPage("savePic", """{"picContent":"$pic"}""")
        waitFor { main.answer() != null }
        assertEquals("true", main.answer())
        val saved = savedPics()
        assertEquals(1, saved.size)
        assertTrue(saved[0].name.endsWith(".jpg"))
        // The first two bytes must be 0xFF 0xD8, the JPEG start-of-image marker. Masking with 0xFF
        // turns the signed bytes -1 and -40 into 255 and 216.
        assertEquals(listOf(0xFF, 0xD8), saved[0].readBytes().take(2).map { it.toInt() and 0xFF })
    }

    /**
     * listFiles returns null when the puli folder doesn't exist yet, and orEmpty turns that into
     * zero files instead of a crash.
     */
    private fun savedPics() =
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "puli").listFiles().orEmpty()

    /** savePic without permission requests it; denied saves nothing; granted (type 2) saves. */
    @Test
    fun savePicAfterPermission() {
        val main = main()
        main.webView.callFromPage("savePic", """{"picContent":"$pic"}""")
        // The request made by the page call is read back so it can be answered with the same
        // request code.
        val asked = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        // -1 is PERMISSION_DENIED; after the looper runs, nothing has been saved.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, savedPics().size)
        // 0 is PERMISSION_GRANTED; the same request now leads to one save and a true answer.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        waitFor { main.answer() == "true" }
        assertEquals(1, savedPics().size)
    }

    /** jumpSetting opens SettingActivity; jumpLogin opens CodeLoginActivity and finishes. */
    @Test
    fun jumpSettingAndLogin() {
        val main = main()
        main.webView.callFromPage("jumpSetting")
        assertEquals(SettingActivity::class.java.name, nextStarted()!!.component!!.className)
        main.webView.callFromPage("jumpLogin")
        assertEquals(CodeLoginActivity::class.java.name, nextStarted()!!.component!!.className)
        // jumpSetting leaves the main screen open, and jumpLogin finishes it.
        assertTrue(main.isFinishing)
    }

    /** jumpWxMiniPay: no WeChat toasts; the mini program's answer with an orderNo loads the order page, without one "跳转支付失败". */
    @Test
    fun jumpWxMiniPay() {
        val main = main()
        main.webView.callFromPage("jumpWxMiniPay", "A1")
        // With no WeChat installed, the toast appears at once, so no wait is needed.
        assertEquals("未安装微信", toast())
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // extMsg is JSON, and its orderNo goes into the order detail URL below.
        entry.onResp(WXLaunchMiniProgram.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; extMsg = """{"orderNo":"A1"}""" })
        // The expected URL carries orderNo=A1 and jypType=shop as the query after the hash route.
        val order = "$BASES_DOMAIN/puliui/#/mine_order_detail?orderNo=A1&jypType=shop"
        waitFor { shadowOf(main.webView).lastLoadedUrl == order }
        // Empty JSON has no orderNo, so the failure toast shows instead of a page load.
        entry.onResp(WXLaunchMiniProgram.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; extMsg = "{}" })
        waitFor { toast() == "跳转支付失败" }
    }

    /**
     * File chooser for images opens the album (request 4), for other types the system chooser (request 1009); a picked
     * file returns its Uri; a cancel returns null.
     */
    @Test
    fun fileChooser() {
        val main = main()
        // got starts as an empty array, not null, so the later assertNull proves the cancel
        // delivered null.
        var got: Array<Uri>? = arrayOf()
        var accept = "image/*"
        // The accept type is read from accept on each call, so changing accept reroutes the next
        // chooser.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chooser = shadowOf(main.webView).webChromeClient
        chooser.onShowFileChooser(main.webView, ValueCallback { got = it }, params)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(4, pick.requestCode)
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val file = File(app.cacheDir, "a.png").apply { writeText("x") }
        // receiveResult returns the result for that intent; the picked Uri comes back as a
        // one-element array.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(Uri.fromFile(file), got!!.single())
        chooser.onShowFileChooser(main.webView, ValueCallback { got = it }, params)
        // RESULT_CANCELED with no data gives the callback null.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got)
        accept = "application/pdf"
        chooser.onShowFileChooser(main.webView, ValueCallback { got = it }, params)
        val choose = shadowOf(main).nextStartedActivityForResult
        // Non-image types go through ACTION_CHOOSER with request code 1009.
        assertEquals(1009 to Intent.ACTION_CHOOSER, choose.requestCode to choose.intent.action)
        shadowOf(main).receiveResult(choose.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(Uri.fromFile(file), got!!.single())
    }

    /** Back (Activity.onBackPressed calls finish; Robolectric's shadow skips the override): with history goes back; without, the exit dialog, whose 确定 finishes. */
    @Test
    fun back() {
        val main = main()
        shadowOf(main.webView).pushEntryToHistory(appConfig!!.appHomeUrl)
        // Two history entries give the WebView a page to go back to.
        shadowOf(main.webView).pushEntryToHistory("$BASES_DOMAIN/files/privacy.html")
        main.finish()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        // With history present, finish goes back once and does not finish the activity.
        assertFalse(main.isFinishing)
        main.finish()
        // The second finish is expected to show the exit dialog instead of going back again.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && latestDialogText() == "是否退出APP")
        dialog.findViewById<TextView>(R.id.tvConfirm).performClick()
        assertTrue(main.isFinishing)
    }

    /** Links: weixin:// and alipays: open ACTION_VIEW, and with no app for them nothing fails; http(s) loads with the Referer PAY_REFERER. */
    @Test
    fun links() {
        val main = main()
        for (link in listOf("weixin://wap/pay?x=1", "alipays://platformapi/startApp")) {
            assertTrue(main.webView.navigate(link))
            val view = nextStarted()!!
            // Each scheme link is sent as ACTION_VIEW with the link as its data.
            assertEquals(Intent.ACTION_VIEW to link, view.action to view.dataString)
        }
        // checkActivities(true) makes startActivity throw when no app can handle the intent;
        // navigate must still return true.
        shadowOf(app).checkActivities(true)
        assertTrue(main.webView.navigate("weixin://wap/pay?x=2"))
        main.webView.navigate("https://wx.tenpay.com/pay")
        assertEquals("https://wx.tenpay.com/pay", shadowOf(main.webView).lastLoadedUrl)
        // The https link loads in the WebView with PAY_REFERER as the Referer header.
        assertEquals(PAY_REFERER, shadowOf(main.webView).lastAdditionalHttpHeaders["Referer"])
    }
}
