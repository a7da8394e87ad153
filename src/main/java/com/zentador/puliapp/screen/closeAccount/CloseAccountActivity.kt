/*
 * Lets a user close their account after confirming in a two-button dialog. The confirm callback
 * sends the close request off the main thread inside lifecycleScope. On success it clears the
 * local session, opens the success screen, posts a CloseAccount event and finishes. Any failure
 * leaves the user on this screen with a toast.
 */
package com.zentador.puliapp.screen.closeAccount

import android.app.Dialog
import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.zentador.puliapp.R
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.ApiService
import com.zentador.puliapp.screen.BaseActivity
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.eventbus.CommonEvent
import com.zentador.puliapp.utils.eventbus.EventBus
import com.zentador.puliapp.utils.eventbus.EventType
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.showNetErrorMsg
import com.zentador.puliapp.utils.toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CloseAccountActivity : BaseActivity() {
    override fun initView() {
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }

        findViewById<View>(R.id.tvCloseAccount).setOnClickListener {
            hintDialog.show()
        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_close_account
    }

    override fun initData() {
    }

    /**
     * Built lazily on the first tap of tvCloseAccount and then reused, so every later tap shows
     * the same dialog.
     */
    private val hintDialog: Dialog by lazy {
        getTwoButtonDialog("确定注销账户", "账号注销后不可恢复", "取消", "确定",
            cancelCallback = {

            }, confirmCallback = {
                lifecycleScope.launch {
                    // Tokens are read once before the IO switch, so the same pair goes into both
                    // the signed map and the call's token arguments.
                    val accessToken: String = SharedPreferencesManager.instance.accessToken
                    val refreshToken: String = SharedPreferencesManager.instance.refreshToken
                    try {
                        val signResponse = withContext(Dispatchers.IO) {
                            val apiService: ApiService = ApiManager.instance.apiService
                            val requestMap: Map<String, String> = getSignMap(
                                mapOf(
                                    "accessToken" to accessToken,
                                    "refreshToken" to refreshToken
                                )
                            )
                            // The response is returned out of withContext, so the success check
                            // below runs back on lifecycleScope's main dispatcher, where UI calls
                            // are allowed.
                            apiService.closeAccount(requestMap, accessToken, refreshToken)
                        }
                        if (signResponse.isSuccess()) {
                            SharedPreferencesManager.instance.logout()
                            startActivity(
                                Intent(
                                    this@CloseAccountActivity,
                                    CloseAccountSuccessActivity::class.java
                                )
                            )
                            // Posted after the success screen is started; finish() then drops this
                            // screen so Back cannot return to it.
                            EventBus.post(CommonEvent(EventType.CloseAccount))
                            finish()
                        } else {
                            // A failed response shows the server's msg and keeps this screen open,
                            // so the user can tap again.
                            toast(this@CloseAccountActivity, signResponse.msg)
                        }
                    } catch (e: Exception) {
                        // Leaving the screen cancels the request: no error to show.
                        if (e is CancellationException) throw e
                        // Both the shared network-error handler and a toast of the exception
                        // message run; a null message toasts an empty string.
                        showNetErrorMsg(this@CloseAccountActivity, e)
                        toast(this@CloseAccountActivity, e.message ?: "")
                    }
                }
            })
    }
}
