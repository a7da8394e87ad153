/*
 * Gates app start on network availability, loads a signed config into appConfig, optionally shows
 * a remote splash image with a skip countdown, then routes once by the stored token expiry times.
 * Control runs onResume → getData → getConfig → showSplash → next, and next leads to the main
 * screen, a token refresh, or the code login screen. The retry dialog feeds back into getData.
 * configJob marks that the config request has started, and routed keeps the several splash exits
 * from routing twice.
 */
package com.zentador.puliapp.screen

import android.graphics.drawable.Drawable
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.zentador.puliapp.R
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.bean.SmsLoginBean
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.isNetSystemUsable
import com.zentador.puliapp.utils.showNetErrorMsg
import com.zentador.puliapp.utils.SharedPreferencesManager

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LaunchActivity : BaseActivity() {

    /**
     * Built once on first use. Its first button does nothing, and its retry button reruns getData,
     * which dismisses the dialog only once the network is usable.
     */
    private val networkErrorDialog by lazy {
        getTwoButtonDialog(
            "",
            "无法连接到网络，请检查网络后重试",
            "",
            "重试",
            false,
            {},
            {
                getData()
            })
    }

    override fun getLayout(): Int {
        return R.layout.activity_login
    }

    override fun initData() {
    }

    override fun initView() {
    }

    /**
     * Null until the first getConfig call. The shown code never clears it, so after that first
     * call onResume retries only while the dialog is showing.
     */
    private var configJob: Job? = null

    /**
     * Runs on resume until the config request has started, and while the retry dialog shows, so
     * coming back from system settings retries the connection check.
     */
    override fun onResume() {
        super.onResume()
        if (configJob == null || networkErrorDialog.isShowing) getData()
    }

    /**
     * Every call made while the network is usable starts a new config coroutine. When the network
     * is not usable, nothing is requested and the dialog stays up for the user to retry.
     */
    fun getData() {
        if (isNetSystemUsable(this)) {
            if (networkErrorDialog.isShowing) {
                networkErrorDialog.dismiss()
            }
            getConfig()
        } else {
            networkErrorDialog.show()
        }
    }

    private fun getConfig() {
        // Launched in lifecycleScope, so the request is cancelled when the activity is destroyed.
        // The API call runs on the IO dispatcher, and the lines after it resume on the main
        // thread.
        configJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    ApiManager.instance.apiService.getConfig(
                        getSignMap()
                    )
                }
                // Stored before the splash step. If the response data is null, startupPage is null
                // and showSplash routes at once.
                appConfig = result.data
                // Holds the launch screen for one second before the splash step.
                delay(1000)
                showSplash(appConfig?.startupPage)
            } catch (e: Exception) {
                // A closed screen's cancelled request ends here; a lost connection or a timeout
                // offers the retry; any other error clears the session and opens the login screen.
                if (e is CancellationException) throw e
                showNetErrorMsg(this@LaunchActivity, e)
                if (e is IOException) networkErrorDialog.show() else loginFail()
            }
        }
    }

    private fun showSplash(startupPage: String?) {
        // Stays null when startupPage is null or blank. Otherwise the launch below sets it right
        // away, so routing is left to the image callbacks and the skip tap.
        var job: Job? = null
        if (!startupPage.isNullOrBlank()) {
            val tvCountdown = findViewById<TextView>(R.id.tvCountdown)
            // Tapping the countdown text skips the rest of the wait.
            tvCountdown.setOnClickListener {
                next()
            }
            val ivSplash = findViewById<ImageView>(R.id.ivSplash)
            job = lifecycleScope.launch {
                Glide.with(this@LaunchActivity)
                    .load(startupPage)
                    .into(object : ImageViewTarget<Drawable>(ivSplash) {
                        // Left empty, so the base target never sets the image itself;
                        // onResourceReady sets it explicitly.
                        override fun setResource(resource: Drawable?) {
                        }

                        // An image that fails to load skips the countdown.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            next()
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            super.onResourceReady(resource, transition)
                            ivSplash.setImageDrawable(resource)
                            lifecycleScope.launch {
                                val time = 5
                                var currentTime = time
                                tvCountdown.text = "%d | 跳过".format(currentTime)
                                tvCountdown.visibility = View.VISIBLE
                                // Counts down from 5 to 1, one step per second
                                repeat(time - 1) {
                                    currentTime--
                                    delay(1000)
                                    tvCountdown.text = "%d | 跳过".format(currentTime)
                                }
                                // With time = 5, the text shows 5, then 4, 3, 2, 1 after each
                                // one-second delay. That is four delays, so routing happens about
                                // four seconds after the image appears.
                                next()
                            }
                        }
                    })
            }
        }
        if (job == null) {
            next()
        }
    }

    /**
     * Set by the first call to next and never reset, so a skip tap, a load failure or the
     * countdown's end can each arrive first.
     */
    private var routed = false

    /**
     * Every branch ends in finish(), so this screen does not stay in the back stack. The skip tap
     * and the countdown's end both come here; only the first call routes.
     */
    fun next() {
        if (routed) return
        routed = true
        // A blank access token goes straight to code login without calling logout.
        if (SharedPreferencesManager.instance.accessToken.isBlank()) {
            startActivity(
                Intent(
                    this,
                    CodeLoginActivity::class.java
                )
            )
            finish()
        } else {
            // Both differences are milliseconds left until expiry, and they are negative once a
            // token has expired.
            val accessTokenDiff =
                SharedPreferencesManager.instance.accessTokenExpire - System.currentTimeMillis()
            val refreshTokenTokenDiff =
                SharedPreferencesManager.instance.refreshTokenExpire - System.currentTimeMillis()
            Log.i(
                "test===",
                "accessTokenDiff:$accessTokenDiff;refreshTokenTokenDiff:$refreshTokenTokenDiff"
            )
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Example: access expiring in 2 hours
            // with refresh in 10 days falls to the refresh branch. Access expired with refresh
            // still valid also refreshes. Only when both have expired does the session end.
            if (refreshTokenTokenDiff > 24 * 60 * 60 * 1000 && accessTokenDiff > 24 * 60 * 60 * 1000) {
                Log.i("test===", "no refreshToken")
                // Passes the notification_web_url extra on to the main screen; it is null when the
                // launch intent lacks it.
                MainActivity.launch(this, intent.getStringExtra("notification_web_url"))
                finish()
            } else if (accessTokenDiff <= 0 && refreshTokenTokenDiff <= 0) {
                Log.i("test===", "loginFail")
                loginFail()
            } else {
                Log.i("test===", "refreshToken")
                refreshToken()
            }
        }
    }

    private fun refreshToken() {
        lifecycleScope.launch {
            try {
                val oldRefreshToken = SharedPreferencesManager.instance.refreshToken
                val accessToken = SharedPreferencesManager.instance.accessToken
                val result = withContext(Dispatchers.IO) {
                    // Both tokens go into the signed map and are also passed as separate
                    // arguments.
                    ApiManager.instance.apiService.refreshToken(
                        getSignMap(
                            mapOf(
                                "refreshToken" to oldRefreshToken,
                                "accessToken" to accessToken
                            )
                        ),
                        oldRefreshToken,
                        accessToken
                    )
                }
                // A null payload renews nothing, so it signs out as a refused refresh does.
                val bean = result.data ?: return@launch loginFail()
                loginSuccess(bean)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                showNetErrorMsg(this@LaunchActivity, e)
                loginFail()
            }
        }
    }

    private fun loginSuccess(bean: SmsLoginBean) {
        // Stores the renewed session from the bean before opening the main screen.
        SharedPreferencesManager.instance.loginSuccess(bean)
        MainActivity.launch(this, intent.getStringExtra("notification_web_url"))
        finish()
    }

    private fun loginFail() {
        // Clears the stored session first, then opens code login; finish keeps this screen out of
        // the back stack.
        SharedPreferencesManager.instance.logout()
        startActivity(Intent(this, CodeLoginActivity::class.java))
        finish()
    }
}
