/*
 * Drives the phone login screen under Robolectric against ApiServer. Each test first sets the
 * privacy-consent flag through open, then acts on views or dialogs, then checks toasts, started
 * intents and the stored session. Setup must come first because setup() runs the activity through
 * create, start and resume before open returns. assertSignedIn is the shared end check for all
 * sign-in paths: MainActivity started, live tokens stored, then userId and a push alias built from
 * it. State is read from SharedPreferencesManager, Robolectric's shadows and the static appConfig,
 * so each check reads the latest toast, dialog or intent.
 */
package com.zentador.puliapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.MainActivity
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.screen.web.WebActivity
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.widget.ProgressLoading
import com.zentador.puliapp.wxapi.WXEntryActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import puliserver.ApiServer

class LoginTest : AppTest() {
    /**
     * A getter, so every use reads SharedPreferencesManager.instance again instead of a value
     * captured when the test was built.
     */
    private val prefs get() = SharedPreferencesManager.instance

    /** Opens the login screen as LaunchActivity does, with the privacy consent stored or not. */
    private fun open(consent: Boolean = true): CodeLoginActivity {
        // Set before the build: the tests expect the consent dialog to be showing as soon as
        // open(false) returns.
        prefs.isShowInitPrivacy = consent
        return Robolectric.buildActivity(CodeLoginActivity::class.java, Intent(app, CodeLoginActivity::class.java)).setup().get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun text(id: Int) = app.getString(id)

    /** Waits for MainActivity to open, then for the user info to store userId and the push alias. */
    private fun assertSignedIn() {
        var next: Intent? = null
        // The also-block keeps the found intent, so the assertions below can use it after the wait
        // ends.
        waitFor { nextStarted()?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // Both conditions are needed: a blank token fails, and so does a refresh expiry of 0 or
        // one in the past.
        assertTrue(prefs.accessToken.isNotBlank() && prefs.refreshTokenExpire > System.currentTimeMillis())
        waitFor { prefs.userId.isNotBlank() }
        // The alias is the prefix pl_ joined to the stored userId; for example, userId 10001 gives
        // pl_10001.
        assertEquals("pl_" + prefs.userId, JPushInterface.getAlias(app))
    }

    /** Privacy consent: the 《》 links open the agreements; 不同意 stores refusal and closes; 同意 stores consent; stored, no dialog. */
    @Test
    fun privacyConsentDialog() {
        // The agreement URLs checked below come from appConfig, so it is loaded from the server
        // before the screen opens; the later !! throws if the response had no data.
        appConfig = runBlocking { ApiManager.instance.apiService.getConfig(getSignMap()) }.data
        val first = open(consent = false)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val content = dialog.findViewById<TextView>(R.id.tv_content)
        val spanned = content!!.text as Spanned
        // Sorting by start offset makes the link order match the text order, whatever order
        // getSpans returns them in.
        val links = spanned.getSpans(0, spanned.length, ClickableSpan::class.java).sortedBy { spanned.getSpanStart(it) }
        val opened = links.map {
            // nextStarted is read right after each click, which pairs the span's visible text with
            // the intent that click started.
            it.onClick(content)
            spanned.substring(spanned.getSpanStart(it), spanned.getSpanEnd(it)) to nextStarted()!!
        }
        assertEquals(listOf("《隐私政策》", "《用户协议》"), opened.map { it.first })
        // Both URLs travel in the params_url extra, in the same order as the links.
        assertEquals(listOf(appConfig!!.privacyPolicyUrl, appConfig!!.userAgreementUrl), opened.map { it.second.getStringExtra("params_url") })
        assertEquals(WebActivity::class.java.name, opened[0].second.component!!.className)
        // Refusing stores false and finishes the login activity itself.
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(prefs.isShowInitPrivacy)
        assertTrue(first.isFinishing)

        open(consent = false)
        val again = ShadowDialog.getLatestDialog()
        // The !== check proves the second open built a new dialog and did not reuse the refused
        // one.
        assertTrue(again !== dialog && again.isShowing)
        again.findViewById<View>(R.id.tv_agree).performClick()
        assertTrue(prefs.isShowInitPrivacy && !again.isShowing)
        open()
        // With consent stored, no dialog is created, so the latest dialog is still the one that
        // was agreed to.
        assertTrue(ShadowDialog.getLatestDialog() === again)
    }

    /** SMS login: get code starts the disabled countdown and the server sends a code; that code signs in. */
    @Test
    fun smsLogin() {
        val activity = open()
        val getCode = activity.findViewById<TextView>(R.id.tvGetCode)
        activity.type(R.id.etPhone, "13900139011")
        getCode.performClick()
        // The wait needs two things: the server has recorded a code for this number, and the
        // button has switched to its countdown text.
        waitFor { ApiServer.sentCode("13900139011") != null && getCode.text.endsWith("后重新获取") }
        // The text must be digits, then s, then the suffix (for example 9s后重新获取), and the button
        // must be disabled during the countdown.
        assertTrue(Regex("\\d+s后重新获取").matches(getCode.text) && !getCode.isEnabled)
        // Advancing the main looper by 61 seconds of fake time runs the countdown out with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(getCode.isEnabled && getCode.text == text(R.string.text_get_code))
        // Ticks the agreement; loginChecksInOrder shows that without it the login click only shows
        // a toast.
        activity.click(R.id.llRead)
        // The typed code is the one ApiServer recorded for this number, so the server's verify
        // accepts it.
        activity.type(R.id.etCode, ApiServer.sentCode("13900139011")!!)
        activity.click(R.id.tvLogin)
        assertSignedIn()
    }

    /** Sign-in buttons check agreement, then phone, then a 6-digit code; a wrong code shows the server's error and stays. */
    @Test
    fun loginChecksInOrder() {
        val activity = open()
        // Seven digits is too short. Get code shows the phone error even though the agreement is
        // still unticked.
        activity.type(R.id.etPhone, "1390013")
        activity.click(R.id.tvGetCode)
        assertEquals(text(R.string.text_phone_error), ShadowToast.getTextOfLatestToast())
        // While llRead is unticked, all three sign-in routes give the agreement toast. reset
        // clears the earlier toast so each click is checked on its own.
        for (id in listOf(R.id.tvLogin, R.id.ivPhone, R.id.ivWechat)) {
            ShadowToast.reset()
            activity.click(id)
            assertEquals(text(R.string.text_please_read_and_agreen), ShadowToast.getTextOfLatestToast())
        }
        activity.click(R.id.llRead)
        ShadowToast.reset()
        activity.click(R.id.ivWechat)
        // Once the agreement is ticked, the WeChat button shows no toast and starts no activity in
        // this test setup.
        assertTrue(ShadowToast.shownToastCount() == 0 && nextStarted() == null)
        activity.click(R.id.tvLogin)
        // The phone field still holds the 7-digit value, so login now fails on the phone check.
        assertEquals(text(R.string.text_phone_error), ShadowToast.getTextOfLatestToast())
        activity.type(R.id.etPhone, "13900139012")
        // Five digits fails the local code check before any request is sent.
        activity.type(R.id.etCode, "12345")
        activity.click(R.id.tvLogin)
        assertEquals(text(R.string.text_verification_code_error), ShadowToast.getTextOfLatestToast())
        activity.type(R.id.etCode, "123456")
        activity.click(R.id.tvLogin)
        // Six digits passes the local check. The server rejects the code and its message becomes
        // the toast, so the test waits for the round trip.
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // A rejected code stores no token, starts nothing and leaves the screen open.
        assertTrue(nextStarted() == null && !activity.isFinishing && prefs.accessToken.isBlank())
    }

    /** One-key login: after consent the env check shows the entry, the token signs in behind a loading dialog. */
    @Test
    fun oneKeyLogin() {
        // The telephony shadow gets a line number before the screen opens.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13800138000")
        val activity = open(consent = false)
        // Agreeing in the consent dialog is the only action; no one-key button is clicked before
        // the sign-in check.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_agree).performClick()
        assertSignedIn()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clOneKeyLogin).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivPhone).visibility)
        // The loading dialog must have been shown at some point, and closed again once sign-in is
        // done.
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.loadingDialog) && !activity.loadingDialog.isShowing)
    }

    /** The loading dialog closed with back stops turning its image. */
    @Test
    fun loadingStopsOnBack() {
        val loading = open().loadingDialog
        // turned lets time pass through settle, then reads the rotation of the image held by
        // ProgressLoading.
        val turned = {
            settle(500, pause = 100)
            ProgressLoading.loadingView!!.rotation
        }
        loading.showLoading()
        assertTrue(turned() > 0f)
        // cancel stands in for closing the dialog with back.
        loading.cancel()
        val stopped = turned()
        // Two readings taken after cancel must be equal, which shows the image no longer turns.
        assertEquals(stopped, turned())
    }

    /** WeChat login: WXEntryActivity's SendAuth answer posts the code, the login screen signs in; a cancel only closes. */
    @Test
    fun wechatLogin() {
        open()
        // The entry activity is built on its own while the login screen opened above is still
        // alive to receive the result.
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java, Intent(app, WXEntryActivity::class.java)).setup().get()
        wx.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "abc" })
        // The entry activity finishes itself after passing the answer on.
        assertTrue(wx.isFinishing)
        assertSignedIn()

        val cancelled = Robolectric.buildActivity(WXEntryActivity::class.java, Intent(app, WXEntryActivity::class.java)).setup().get()
        cancelled.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        // One second of looper time lets any posted work run before the test checks that nothing
        // was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(cancelled.isFinishing)
        assertNull(nextStarted())
    }

    /** ivDelete shows only while the phone field has text, and clears it. */
    @Test
    fun deleteClearsPhone() {
        val activity = open()
        val delete = activity.findViewById<View>(R.id.ivDelete)
        // The field starts empty, so the icon is GONE rather than merely INVISIBLE.
        assertEquals(View.GONE, delete.visibility)
        activity.type(R.id.etPhone, "139")
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        assertEquals("", activity.findViewById<EditText>(R.id.etPhone).text.toString())
        // Clearing the field through the icon hides the icon again.
        assertEquals(View.GONE, delete.visibility)
    }
}
