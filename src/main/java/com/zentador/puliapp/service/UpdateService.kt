/*
 * Downloads an APK from a URL given in the start intent and then opens the system installer on it.
 * onStartCommand reads the URL and name, and downloadUpdateFile sets up a notification and starts
 * a worker thread. That thread streams the response into the app's external files directory,
 * posting progress to the notification and the EventBus. When the stream ends, the worker records
 * the path in updateFile and messages handler, which calls installAPK on the handler's thread. The
 * fields appName, updateFile, builder, notificationManager and connection are shared across these
 * steps, so appName must be set before the download starts.
 */
package com.zentador.puliapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.zentador.puliapp.R
import com.zentador.puliapp.utils.eventbus.AppUpdateDialogEvent
import com.zentador.puliapp.utils.eventbus.AppUpdateProgressEvent
import com.zentador.puliapp.utils.eventbus.EventBus
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class UpdateService : Service() {
    /**
     * Absolute path of the finished download. It stays null until the worker thread sets it, and
     * the handler installs only once it is non-empty.
     */
    private var updateFile: String? = null
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private var NEW_MESSAGE_ID = 0
    private var appName: String? = null
    private var notificationManager: NotificationManager? = null
    private var builder: NotificationCompat.Builder? = null
    private var appUrl: String? = null
    private var connection: HttpURLConnection? = null
    /**
     * Built with the looper of the thread that constructs the service, so installAPK runs there
     * and not on the download thread. Returning false lets Handler's own handleMessage run as
     * well.
     */
    var handler: Handler = Handler(object:Handler.Callback{
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                HANDLER_LABEL ->{
                    if (!TextUtils.isEmpty(updateFile)) {
                        installAPK()
                    }
                }
            }
            return false
        }

    })

    /**
     * Builds a view intent for the APK and starts the installer, then removes the progress
     * notification and stops the service. That notification has id 0, the same HANDLER_LABEL used
     * to post it. The file is rebuilt from appName here, so it must match the name used for the
     * download.
     */
    private fun installAPK() {
        // 在Android中，我们调用系统自带的安装程序来安装应用，所以写一个intent
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val updateFile = File(this.applicationContext.getExternalFilesDir(null)!!.path, "$appName.apk")
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            //判断是否是AndroidN以及更高的版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Assigning flags replaces all of them, which drops the read grant added above, so
                // the grant is added again below.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                //申请的FileProvider - com.zentador.puliapp.fileProvider
                val contentUri: Uri = FileProvider.getUriForFile(this, "com.zentador.puliapp.fileProvider", updateFile)
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                Log.e(TAG, "installAPK: $contentUri")
            } else {
                // Older versions take a plain file URI. this.updateFile is the path field set by
                // the worker, not the local File above.
                intent.setDataAndType(
                    Uri.parse("file://${this.updateFile}"),
                    "application/vnd.android.package-archive"
                )
            }
            startActivity(intent)
            notificationManager!!.cancel(0)
            stopSelf()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart brings no intent, so nothing to download.
        val b = intent?.extras ?: return START_NOT_STICKY.also { stopSelf() }
        appUrl = b.getString("FileSrc")
        appName = b.getString("AppName")
        // Returns as soon as the worker thread starts. The outcome arrives later through the
        // handler, the notification and the EventBus.
        downloadUpdateFile(appUrl)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun downloadUpdateFile(appUrl: String?): Int {
        try {
            notificationManager =
                this@UpdateService.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            createMessageNotificationChannel()
            builder = NotificationCompat.Builder(this@UpdateService, MESSAGES_CHANNEL)
            builder!!.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("正在下载")
                    .setContentText("正在更新APP")
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
            // Lifts the thread policy only on the calling thread, which is the one running
            // onStartCommand, not the worker started below.
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
            Thread(Runnable {
                var inputStream: BufferedInputStream? = null
                var fileOutputStream: BufferedOutputStream? = null
                try {
                    // Connecting blocks, so it runs here, off the main thread.
                    var url = URL(appUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection!!.requestMethod = "GET"
                    // A 50000 ms limit on each blocking read, not on the whole download; no
                    // connect timeout is set here.
                    connection!!.readTimeout = 50000
                    // Asking for an unencoded body keeps contentLength equal to the bytes actually
                    // read, so the percentage below can reach 100.
                    connection!!.setRequestProperty("Accept-Encoding", "identity")
                    connection!!.connect()
                    if (connection!!.responseCode == HttpURLConnection.HTTP_OK) {
                        inputStream = BufferedInputStream(connection!!.inputStream)
                        val externalPath =
                            applicationContext.getExternalFilesDir(null)
                        val file = File(externalPath!!.path)
                        if (!file.exists()) {
                            file.mkdirs()
                        }
                        //保存的文件名
                        val download_file = File(file, "$appName.apk")
                        if (!download_file.exists()) {
                            download_file.createNewFile()
                        }
                        val state = Environment.getExternalStorageState()
                        if (state != Environment.MEDIA_MOUNTED) {
                            Toast.makeText(this@UpdateService, "SD卡不可用~", Toast.LENGTH_SHORT).show()
                        }
                        fileOutputStream = BufferedOutputStream(FileOutputStream(download_file))
                        //处理字节流，写入文件
                        val buffer = ByteArray(8192)
                        // contentLength is -1 when the server sends no length. In that case the
                        // loop still writes the file but skips every progress update.
                        val maxLength = connection!!.contentLength.toLong()
                        var total = 0
                        var length: Int
                        EventBus.post(AppUpdateDialogEvent(true))
                        while (inputStream.read(buffer).also { length = it } != -1) {
                            //写缓存
                            fileOutputStream.write(buffer, 0, length)
                            total += length
                            if (maxLength > 0) {
                                //进度条 更新
                                val progress = (total.toFloat() / maxLength * 100).toInt()
                                builder!!.setProgress(100, progress, false)
                                builder!!.setContentText("下载" + progress + "%")
                                // Notification id HANDLER_LABEL is 0, which is the id installAPK
                                // cancels once the installer starts.
                                notificationManager!!.notify(HANDLER_LABEL, builder!!.build())
                                EventBus.post(AppUpdateProgressEvent(progress))
                            }
                        }
                        // Every byte reaches the file before the installer is asked to read it.
                        fileOutputStream.flush()
                        builder!!.setStyle(NotificationCompat.BigTextStyle().bigText(("下载完成,点击安装")))
                        notificationManager!!.notify(HANDLER_LABEL, builder!!.build())
                        // The path must be set before the message is sent, or the handler's empty
                        // check would skip the install.
                        updateFile = download_file.absolutePath
                        Log.e(
                            TAG,
                            "下载路径:$updateFile"
                        )
                        handler.sendEmptyMessage(HANDLER_LABEL)
                    } else {
                        // Non-200 answers are thrown so they reach the same catch as network
                        // errors.
                        throw IOException("HTTP ${connection!!.responseCode}")
                    }
                } catch (e: Exception) {
                    // A failed download (bad URL, no connection, an error answer) ends the service.
                    EventBus.post(AppUpdateDialogEvent(false))
                    e.printStackTrace()
                    stopSelf()
                } finally {
                    try {
                        // Each stream is closed in its own try so a failure closing one still lets
                        // the other close. disconnect runs last on both success and failure.
                        inputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    try {
                        fileOutputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    connection?.disconnect()
                }
            }).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return NEW_MESSAGE_ID
    }

    /**
     * From Android 8.0 a channel must exist before notifying on it. Recreating one with the same
     * id does not add a second channel, so each download can call this.
     */
    private fun createMessageNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.app_name)
            val channel = NotificationChannel(MESSAGES_CHANNEL, name, NotificationManager.IMPORTANCE_HIGH)
            notificationManager =
                    getSystemService(NotificationManager::class.java)
            if (notificationManager != null) {
                notificationManager!!.createNotificationChannel(channel)
            }
        }
    }

    companion object {
        private const val TAG = "UpdateService"

        /** 消息通道的 Channel ID  */
        private const val MESSAGES_CHANNEL = "messages"

        /** handler 的标识  */
        private const val HANDLER_LABEL = 0
    }
}
