/*
 * Tests the settings screen under Robolectric against the API server that AppTest starts: cache
 * size and clearing, update checks, logout and closing the account. Each test opens
 * SettingActivity with openSettings, taps views by id with tap, and answers the latest dialog's
 * tvConfirm with confirmDialog. Two pieces of state are shared with the app: the global appConfig,
 * which AppTest sets to null before each test and checksUpdate fills from loadConfig, and the
 * SharedPreferencesManager session, which signIn fills. Steps that wait on the network use
 * waitFor, which runs the main looper until its condition holds.
 */
package com.zentador.puliapp

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.MainActivity
import com.zentador.puliapp.screen.SettingActivity
import com.zentador.puliapp.screen.closeAccount.CloseAccountActivity
import com.zentador.puliapp.screen.closeAccount.CloseAccountSuccessActivity
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.service.UpdateService
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.getSignMap
import java.io.File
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

class SettingsTest : AppTest() {
    /**
     * A getter, so each use reads SharedPreferencesManager.instance at that moment.
     */
    private val prefs get() = SharedPreferencesManager.instance

    /** The server's app config, as LaunchActivity fetches it. */
    private fun loadConfig() = runBlocking { ApiManager.instance.apiService.getConfig(getSignMap()).data!! }

    /** The settings screen, started as the page's jumpSetting starts it. */
    private fun openSettings() =
        Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()

    private fun tap(owner: SettingActivity, id: Int) = owner.findViewById<View>(id).performClick()

    /**
     * Acts on the most recently shown dialog, so it must follow the tap that opened the dialog it
     * should confirm.
     */
    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()

    /** Settings show the cache size and the version; 确定 in the clear dialog empties the cache; back finishes. */
    @Test
    fun showsAndClearsCache() {
        // mkdirs creates the img subdirectory first, because writeBytes cannot create missing
        // parents.
        File(app.cacheDir, "img/a.bin").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2048))
        File(app.externalCacheDir, "b.bin").writeBytes(ByteArray(1024))
        val s = openSettings()
        // 2048 bytes in the internal cache plus 1024 bytes in the external cache make 3072 bytes,
        // shown as 3.0KB, so the size counts both directories and their subdirectories.
        assertEquals("3.0KB", s.tvCacheSize.text.toString())
        assertEquals("v1.0.2", s.findViewById<TextView>(R.id.tvVersion).text.toString())
        tap(s, R.id.clClearCache)
        confirmDialog()
        assertEquals("0B", s.tvCacheSize.text.toString())
        // Both directories end up empty, including the img subdirectory itself.
        assertTrue(app.cacheDir.list()!!.isEmpty() && app.externalCacheDir!!.list()!!.isEmpty())
        tap(s, R.id.ivBack)
        assertTrue(s.isFinishing)
    }

    /** Check update: no config does nothing; a newer version's dialog (1.1 too) skips or starts the update; the same one toasts; forced shows the forced dialog. */
    @Test
    fun checksUpdate() {
        // With the permission granted beforehand, confirming the update dialog starts
        // UpdateService directly instead of asking for storage access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val s = openSettings()
        tap(s, R.id.clCheckUpdate)
        // appConfig is still null here, so the check shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        appConfig = loadConfig()
        tap(s, R.id.clCheckUpdate)
        val found = ShadowDialog.getLatestDialog()
        found.findViewById<View>(R.id.tvSkip).performClick()
        assertFalse(found.isShowing)
        assertNull(shadowOf(app).nextStartedService)
        // The same dialog object shows again, so the screen reuses one update dialog across
        // checks.
        tap(s, R.id.clCheckUpdate)
        assertTrue(found.isShowing)
        confirmDialog()
        assertFalse(found.isShowing)
        assertEquals(UpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A server version equal to the shown v1.0.2 gives the up-to-date toast instead of a
        // dialog.
        appConfig = appConfig!!.copy(androidVersion = "1.0.2")
        tap(s, R.id.clCheckUpdate)
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())
        // A version with fewer parts, 1.1, still counts as newer than 1.0.2 and reopens the same
        // dialog.
        appConfig = appConfig!!.copy(androidVersion = "1.1")
        tap(s, R.id.clCheckUpdate)
        assertTrue(found.isShowing)
        // forceUpdateApp = 1 shows a different dialog: it has no cancel button and is not
        // cancelable.
        appConfig = appConfig!!.copy(forceUpdateApp = 1)
        tap(s, R.id.clCheckUpdate)
        val forced = ShadowDialog.getLatestDialog()
        assertEquals("您需要升级后才能继续使用立即升级？", forced.findViewById<TextView>(R.id.tvContent).text.toString())
        assertEquals(View.GONE, forced.findViewById<View>(R.id.tvCancel).visibility)
        assertFalse(shadowOf(forced).isCancelable)
    }

    /** Logout: refused, the server's msg shows and the session stays; accepted, it is cleared, login opens, main and settings close. */
    @Test
    fun logsOut() {
        // The server refuses this token, so the logout fails with its message and leaves the token
        // stored.
        prefs.accessToken = "unknown"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val s = openSettings()
        tap(s, R.id.tvLogout)
        confirmDialog()
        waitFor { ShadowToast.showedToast("登录已过期") }
        assertEquals("unknown", prefs.accessToken)
        signIn()
        tap(s, R.id.tvLogout)
        confirmDialog()
        waitFor { s.isFinishing && main.isFinishing }
        // Concatenating both tokens checks in one assertion that each is empty and the expiry is
        // 0.
        assertEquals("" to 0L, prefs.accessToken + prefs.refreshToken to prefs.refreshTokenExpire)
        assertEquals(CodeLoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /** Close account: refused keeps the session; done, it is cleared, the success screen opens, main and settings close; its tvFinish opens login. */
    @Test
    fun closesAccount() {
        prefs.accessToken = "unknown"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val s = openSettings()
        tap(s, R.id.clCloseAnAccount)
        // The tap only records the start intent, so the test builds CloseAccountActivity from that
        // intent itself.
        val opened = nextStarted()!!
        assertEquals(CloseAccountActivity::class.java.name, opened.component!!.className)
        val c = Robolectric.buildActivity(CloseAccountActivity::class.java, opened).setup().get()
        c.findViewById<View>(R.id.tvCloseAccount).performClick()
        confirmDialog()
        waitFor { ShadowToast.showedToast("登录已过期") }
        assertEquals("unknown", prefs.accessToken)
        signIn("13900139001")
        c.findViewById<View>(R.id.tvCloseAccount).performClick()
        confirmDialog()
        // Success finishes the close-account screen, settings and main together.
        waitFor { c.isFinishing && s.isFinishing && main.isFinishing }
        assertEquals("" to 0L, prefs.accessToken + prefs.refreshToken to prefs.refreshTokenExpire)
        val done = nextStarted()!!
        assertEquals(CloseAccountSuccessActivity::class.java.name, done.component!!.className)
        val ok = Robolectric.buildActivity(CloseAccountSuccessActivity::class.java, done).setup().get()
        // tvFinish on the success screen opens login and finishes the success screen.
        ok.findViewById<View>(R.id.tvFinish).performClick()
        assertEquals(CodeLoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(ok.isFinishing)
    }
}
