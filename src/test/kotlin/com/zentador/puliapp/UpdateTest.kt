package com.zentador.puliapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.FileProvider
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.SettingActivity
import com.zentador.puliapp.service.UpdateService
import com.zentador.puliapp.utils.eventbus.AppUpdateDialogEvent
import com.zentador.puliapp.utils.eventbus.EventBus
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.permision.Permission
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

class UpdateTest : AppTest() {
    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE

    /** A settings screen with the server's config, as after LaunchActivity. */
    private fun settings(): SettingActivity {
        appConfig = runBlocking { ApiManager.instance.apiService.getConfig(getSignMap()).data!! }
        return Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()
    }

    /** Runs the update service on the intent updateApp started it with, on a device whose storage is mounted. */
    private fun runService(s: SettingActivity) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(write)
        s.updateApp()
        Robolectric.buildService(UpdateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** updateApp without the storage permission asks for it; a denial starts nothing, a grant (type 1) starts UpdateService with appConfig.androidFile. */
    @Test
    fun startsUpdateService() {
        val s = settings()
        s.updateApp()
        assertNull(shadowOf(app).nextStartedService)
        val asked = shadowOf(s).lastRequestedPermission
        assertEquals(Permission.RequestCode, asked.requestCode)
        assertArrayEquals(arrayOf(write), asked.requestedPermissions)
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(app).nextStartedService)
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val started = shadowOf(app).nextStartedService
        assertEquals(UpdateService::class.java.name, started.component!!.className)
        assertEquals(appConfig!!.androidFile to "puli", started.getStringExtra("FileSrc") to started.getStringExtra("AppName"))
    }

    /** The service downloads puli.apk into external files with notified progress, drives the progress dialog to 100 and asks to install it. */
    @Test
    fun downloadsAndInstalls() {
        val s = settings()
        runService(s)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The install step runs on the main looper: till it is idled, the finished download's notification stays.
        val end = System.nanoTime() + 15_000_000_000
        while (notes.getNotification(0)?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT) == null) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(5)
        }
        assertEquals(100, notes.getNotification(0).extras.getInt(Notification.EXTRA_PROGRESS))
        var install: Intent? = null
        waitFor { nextStarted()?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        val apk = File(app.getExternalFilesDir(null), "puli.apk")
        assertArrayEquals(File("stubs/server/data/files/update.apk").readBytes(), apk.readBytes())
        assertEquals(FileProvider.getUriForFile(app, "com.zentador.puliapp.fileProvider", apk), install!!.data)
        assertTrue(ShadowDialog.getShownDialogs().contains(s.updateAppProgress))
        assertFalse(s.updateAppProgress.isShowing)
        assertEquals(100, s.updateAppProgress.lpi.progress)
    }

    /** A download that cannot be written posts AppUpdateDialogEvent(false) and installs nothing. */
    @Test
    fun failedDownloadPostsFalse() {
        File(app.getExternalFilesDir(null), "puli.apk").mkdirs()
        val events = CopyOnWriteArrayList<AppUpdateDialogEvent>()
        EventBus.register("test", Dispatchers.Unconfined, AppUpdateDialogEvent::class.java, { events.add(it) })
        runService(settings())
        waitFor { events.isNotEmpty() }
        assertEquals(listOf(AppUpdateDialogEvent(false)), events)
        assertNull(nextStarted())
    }

    /** A sticky restart brings no intent: the service downloads nothing and stops. */
    @Test
    fun restartWithoutIntentStops() {
        val service = Robolectric.buildService(UpdateService::class.java).create().get()
        service.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
