/*
 * Provides a base screen that sets a subclass's layout, applies a transparent status bar, then
 * runs the subclass's view and data setup, and supplies shared dialogs, permission handling and an
 * app update flow. An update starts at checkUpdate, which shows a forced or optional two-button
 * dialog; confirming calls updateApp, which starts UpdateService once the permission check passes,
 * or later from onRequestPermissionsResult. The requestPermissionsType field is shared state that
 * tells that result handler which follow-up to run. Update events drive an UpdateAppProgress
 * dialog through initAppUpdateEvent.
 */
package com.zentador.puliapp.screen

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.gyf.immersionbar.ImmersionBar
import com.zentador.puliapp.BuildConfig
import com.zentador.puliapp.R
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.service.UpdateService
import com.zentador.puliapp.utils.compareVersion
import com.zentador.puliapp.utils.eventbus.AppUpdateDialogEvent
import com.zentador.puliapp.utils.eventbus.AppUpdateProgressEvent
import com.zentador.puliapp.utils.eventbus.registerEvent
import com.zentador.puliapp.utils.permision.Permission
import com.zentador.puliapp.widget.ProgressLoading

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Created on first use and then reused for the life of this activity.
     */
    val loadingDialog by lazy {
        ProgressLoading.create(this)
    }

    /**
     * Optional prompt: both buttons are shown, and outside touch or back closes it; cancel does
     * nothing beyond closing.
     */
    val updateAppDialog by lazy {
        getTwoButtonDialog("系统更新","您需要升级后才能继续使用，是否\n立即升级？", "暂不升级", "立即升级",
            cancelCallback = {}){
            updateApp()
        }
    }

    /**
     * Forced prompt: the empty cancel label hides the cancel button, and neither outside touch nor
     * back closes it, so confirming is the only way out.
     */
    val forceUpdateAppDialog by lazy {
        getTwoButtonDialog("系统更新","您需要升级后才能继续使用立即升级？", "", "立即升级",
            clickOutsizeDismiss = false,
            cancelCallback = {}){
            updateApp()
        }
    }

    abstract fun getLayout(): Int

    abstract fun initView()

    abstract fun initData()

    /**
     * The layout is set before initView so subclasses can find their views, and initData runs only
     * after the views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("test_launch" , "${componentName.shortClassName} onCreate")
        setContentView(getLayout())
        immersionStatusBar()
        initView()
        initData()
    }

    override fun onRestart() {
        super.onRestart()
        Log.i("test_launch" , "${componentName.shortClassName} onRestart")
    }

    override fun onResume() {
        super.onResume()
        Log.i("test_launch" , "${componentName.shortClassName} onResume")
    }

    fun immersionStatusBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(true)
            .keyboardEnable(false)
            .init()
    }

    /**
     * 两个按钮的弹窗
     */
    fun getTwoButtonDialog(title:String,content:String,cancel:String,confirm:String, clickOutsizeDismiss:Boolean = true,cancelCallback: () -> Unit , confirmCallback: () -> Unit): Dialog {
        val dialog: Dialog
        val v: View = LayoutInflater.from(this).inflate(R.layout.dialog_two_select_btn, null, false)
        dialog = Dialog(this, R.style.DialogStyle)
        dialog.setContentView(v)
        v.findViewById<TextView>(R.id.tvTitle).text = title
        v.findViewById<TextView>(R.id.tvContent).text = content
        val tvCancel = v.findViewById<TextView>(R.id.tvCancel)
        val tvConfirm = v.findViewById<TextView>(R.id.tvConfirm)
        tvCancel.text = cancel
        tvConfirm.text = confirm
        // One flag governs outside-touch dismissal, back-key cancel and whether the cancel button
        // closes the dialog; when false, the cancel button only runs its callback.
        dialog.setCanceledOnTouchOutside(clickOutsizeDismiss)
        dialog.setCancelable(clickOutsizeDismiss)
        // A blank label such as "" or "  " removes the cancel button from the layout entirely.
        if(cancel.isNotBlank()){
            tvCancel.visibility = View.VISIBLE
        }else{
            tvCancel.visibility = View.GONE
        }
        tvCancel.setOnClickListener {
            if(clickOutsizeDismiss){
                dialog.dismiss()
            }
            cancelCallback()
        }
        tvConfirm.setOnClickListener {
            dialog.dismiss()
            confirmCallback()
        }
        return dialog
    }

    /**
     * The user cannot close this dialog by touch or back, so callers must dismiss it themselves.
     */
    fun updateAppProgress2(): Dialog {
        val dialog: Dialog
        val v: View = LayoutInflater.from(this).inflate(R.layout.dialog_update_app_progress, null, false)
        dialog = Dialog(this, R.style.DialogStyle)
        dialog.setContentView(v)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        return dialog
    }

    /**
     * A true forceUpdateApp shows the forced dialog without comparing versions; androidFile is not
     * read here, because the download source later comes from appConfig.
     */
    open fun checkUpdate(androidVersion: String, androidFile: String , forceUpdateApp: Boolean){
        if(forceUpdateApp){
            forceUpdateAppDialog.show()
        }else{
            try {
                // The installed version is compared with the server's number by number, so
                // "v1.0.10" is newer than "1.0.2" and shows the dialog. Any unparsable version
                // shows nothing.
                if(BuildConfig.VERSION_NAME.compareVersion(androidVersion) < 0){
                    updateAppDialog.show()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Records which permission flow is pending: 1 means app update and 2 means the photo hook;
     * onRequestPermissionsResult reads it to pick the follow-up.
     */
    var requestPermissionsType = 0

    fun updateApp() {
        requestPermissionsType = 1
        // When the check fails, the update continues only if onRequestPermissionsResult later
        // reports every permission granted.
        if (Permission().checkPermissions(this)) {
            updateAppWithService()
        }
    }

    private fun updateAppWithService(){
        // With no appConfig, no service starts and no error is shown.
        appConfig?.let {
            val intent = Intent(this, UpdateService::class.java)
            intent.putExtra("FileSrc", it.androidFile)
            intent.putExtra("AppName", "puli")
            startService(intent)
        }
    }

    /**
     * Runs the callback at once if the check passes; otherwise only type 1 or 2 gets a follow-up
     * after a grant.
     */
    fun requestPermissionWrite(type:Int,callback : () -> Unit) {
        requestPermissionsType = type
        if (Permission().checkPermissions(this)) {
            callback()
        }
    }

    /**
     * Subclasses override this; it runs after a type 2 request is fully granted.
     */
    open fun requestPermissionsPhotoGranted(){}

    /**
     * Starts [intent], such as a page's link to another app; with no app installed for it, only
     * logs.
     */
    fun startIfAnyApp(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("startIfAnyApp", "no app opens ${intent.data}")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Permission.RequestCode) {
            // Starts true and flips on any denial, so an empty result array counts as allowed.
            var allowed = true
            grantResults.forEachIndexed { index, result ->
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Log.e("p", "拒绝的权限名称：${permissions[index]}")
                    Log.e("p", "拒绝的权限结果：$result")
                    Log.e("p", "有权限未授权，可以弹框出来，让客户去手机设置界面授权。。。")
                    allowed = false
                } else {
                    Log.e("p", "授权的权限名称：${permissions[index]}")
                    Log.e("p", "授权的权限结果：$result")
                }
            }
            if (allowed) {
                when (requestPermissionsType) {
                    1 -> {
                        updateAppWithService()
                    }
                    2 -> {
                        requestPermissionsPhotoGranted()
                    }else -> {}
                }
            }
        }
    }

    /**
     * Keeps a handle to its progress indicator so events can update it; touch and back cannot
     * close it.
     */
    inner class UpdateAppProgress(context: Context) : Dialog(context , R.style.DialogStyle){
        lateinit var lpi: LinearProgressIndicator
        init {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_update_app_progress, null, false)
            lpi = view.findViewById(R.id.lpi)
            setContentView(view)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }

        fun updateProgress(progress: Int){
            lpi.progress = progress
            // A value of 100 or more sets the bar and then closes the dialog, so a final 100 event
            // ends the display without a separate hide event.
            if(progress >= 100){
                dismiss()
            }
        }
    }

    /**
     * Progress events set this dialog's bar, and dialog events show or hide it according to
     * isShowDialog.
     */
    fun initAppUpdateEvent(updateAppProgress: UpdateAppProgress){
        registerEvent(AppUpdateProgressEvent::class.java, { event ->
            updateAppProgress.updateProgress(event.progress)
        })
        registerEvent(AppUpdateDialogEvent::class.java, { event ->
            if(event.isShowDialog){
                updateAppProgress.show()
            }else{
                updateAppProgress.dismiss()
            }
        })
    }
}
