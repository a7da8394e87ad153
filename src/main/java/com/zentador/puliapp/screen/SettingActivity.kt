/*
 * Runs the settings screen: it shows the cache size and app version, and wires rows to clearing
 * the cache, checking for updates, closing the account and logging out. initData writes to the two
 * text views that initView binds, so initView must run first or the lateinit reads throw. The
 * confirmation and update dialogs are built lazily on first tap and reused after that. Logout
 * sends both stored tokens in a signed request off the main thread. Only when that request
 * succeeds does it clear the session, open code login, broadcast FINISH_MAIN_ACTIVITY and close
 * this screen.
 */
package com.zentador.puliapp.screen

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.zentador.puliapp.BuildConfig
import com.zentador.puliapp.R
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.closeAccount.CloseAccountActivity
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.utils.CacheUtil
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.compareVersion
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.showNetErrorMsg
import com.zentador.puliapp.utils.toast
import com.zentador.puliapp.utils.eventbus.CommonEvent
import com.zentador.puliapp.utils.eventbus.EventBus
import com.zentador.puliapp.utils.eventbus.EventType
import com.zentador.puliapp.utils.eventbus.registerEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingActivity : BaseActivity() {
    override fun getLayout(): Int = R.layout.activity_setting

    override fun initView() {
        tvCacheSize = findViewById(R.id.tvCacheSize)
        tvVersion = findViewById(R.id.tvVersion)
        initClickListener()
        initEvent()
    }

    /**
     * A posted CloseAccount event closes this screen; every other event type falls into the empty
     * branch and is ignored.
     */
    private fun initEvent() {
        initAppUpdateEvent(updateAppProgress)

        registerEvent(CommonEvent::class.java, {
            when (it.type) {
                EventType.CloseAccount -> {
                    finish()
                }

                else -> {}
            }
        })
    }

    private fun initClickListener() {
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<View>(R.id.clClearCache).setOnClickListener {
            clearCacheDialog.show()
        }

        findViewById<View>(R.id.clCheckUpdate).setOnClickListener {
            // When appConfig is null, tapping does nothing. Only forceUpdateApp equal to 1 forces
            // the update; any other value, such as 0, goes through the version comparison in
            // checkUpdate.
            appConfig?.apply {//1 强制更新
                checkUpdate(androidVersion, androidFile, forceUpdateApp == 1)
            }
        }

        findViewById<View>(R.id.clCloseAnAccount).setOnClickListener {
            startActivity(Intent(this, CloseAccountActivity::class.java))
        }

        findViewById<View>(R.id.tvLogout).setOnClickListener {
            logoutDialog.show()
        }
    }

    /**
     * Bound in initView and read again after the cache is cleared, so it always shows the latest
     * size.
     */
    lateinit var tvCacheSize: TextView
    private lateinit var tvVersion: TextView

    override fun initData() {
        tvCacheSize.text = CacheUtil.getCacheSize(this)
        // The version label prefixes the build's version name with v, so version name 1.2.0 shows
        // v1.2.0.
        tvVersion.text = "v${BuildConfig.VERSION_NAME}"
    }

    /**
     * Created on first access in initEvent, which passes this same instance to initAppUpdateEvent,
     * so update progress always goes to one shared object.
     */
    val updateAppProgress: UpdateAppProgress by lazy { UpdateAppProgress(this) }


    /**
     * Confirming clears the cache and then reads the size again, so the label matches the emptied
     * cache. Cancel does nothing.
     */
    private val clearCacheDialog by lazy {
        getTwoButtonDialog("确定清除缓存", "浏览过的图片、音频等缓存将被清空",
            "取消", "确定",
            cancelCallback = {
            },
            confirmCallback = {
                CacheUtil.clearCache(this)
                tvCacheSize.text = CacheUtil.getCacheSize(this)
            })
    }

    private val logoutDialog by lazy {
        getTwoButtonDialog("确定退出登录", "", "取消", "确定",
            cancelCallback = {
            },
            confirmCallback = {
                lifecycleScope.launch {
                    // Both tokens are read on the main thread before the switch to IO. They are
                    // sent twice: inside the signed map and as separate call arguments.
                    val accessToken = SharedPreferencesManager.instance.accessToken
                    val refreshToken = SharedPreferencesManager.instance.refreshToken
                    try {
                        val response = withContext(Dispatchers.IO) {
                            val apiService = ApiManager.instance.apiService
                            val reqMap = mapOf(
                                "accessToken" to accessToken,
                                "refreshToken" to refreshToken
                            ).getSignMap()
                            apiService.loginOut(reqMap, accessToken, refreshToken)
                        }
                        // Only a successful response clears the stored session. On failure the
                        // server's message is toasted and the user stays logged in on this screen.
                        if (response.isSuccess()) {
                            SharedPreferencesManager.instance.logout()
                            // The order is: clear the session, open code login, post
                            // FINISH_MAIN_ACTIVITY for its listeners, then finish this screen,
                            // which leaves the login screen on top.
                            startActivity(Intent(this@SettingActivity, CodeLoginActivity::class.java))
                            EventBus.post(CommonEvent(EventType.FINISH_MAIN_ACTIVITY))
                            finish()
                        } else {
                            toast(this@SettingActivity, response.msg)
                        }
                    } catch (e: Exception) {
                        // Network failures show both the generic error and the exception message;
                        // leaving the screen cancels the request with nothing to show.
                        if (e is CancellationException) throw e
                        showNetErrorMsg(this@SettingActivity, e)
                        toast(this@SettingActivity, e.message.orEmpty())
                    }
                }
            })
    }

    /**
     * A forced update shows its dialog at once without comparing versions. Otherwise versions are
     * compared number by number: a local "1.2.0" is older than "v1.10", which shows the update
     * dialog.
     */
    override fun checkUpdate(androidVersion: String, androidFile: String, forceUpdateApp: Boolean) {
        if (forceUpdateApp) forceUpdateAppDialog.show() else {
            try {
                if (BuildConfig.VERSION_NAME.compareVersion(androidVersion) < 0) findUpdateDialog.show() else toast(
                    this, "当前已是最新版本"
                )
            } catch (e: Exception) {

            }
        }
    }

    private fun appPushNotifyMsg(){
        lifecycleScope.launch{
            try {
                withContext(Dispatchers.IO){
                    val userId = SharedPreferencesManager.instance.userId
                    val apiService = ApiManager.instance.apiService
                    val reqMap = mapOf(
                        "userId" to userId,
                        "title" to "标题",
                        "content" to "内容",
                        "redirectUrl" to "https://www.baidu.com"
                    ).getSignMap()
                    apiService.appPushNotifyMsg(reqMap, userId,"标题",
                        "内容","https://www.baidu.com")
                }
            }catch (e:Exception){
                toast(this@SettingActivity,e.message.orEmpty())
            }
        }
    }

    /**
     * Built once on first use. Confirm dismisses the dialog before calling updateApp, while skip
     * only dismisses it.
     */
    private val findUpdateDialog by lazy {
        Dialog(this, R.style.DialogStyle).apply {
            setContentView(R.layout.dialog_check_update)
            findViewById<View>(R.id.tvConfirm).setOnClickListener {
                dismiss()
                updateApp()
            }
            findViewById<View>(R.id.tvSkip).setOnClickListener {
                dismiss()
            }
        }
    }
}
