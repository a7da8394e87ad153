/*
 * Drives the login screen, which offers four ways to sign in: a phone number with an SMS code,
 * one-key login through PhoneNumberAuthHelper, WeChat authorization, and a privacy-consent dialog
 * that must be accepted first. initView wires the views and listeners. It then either starts the
 * one-key SDK, when consent is already stored, or shows the consent dialog, whose agree button
 * starts the SDK. Every login path ends in a backend call returning an SmsLoginBean, which is
 * passed to loginSuccess. loginSuccess stores the session, requests user info and opens
 * MainActivity. The agreement checkbox state is shared by every login button and blocks them until
 * it is ticked.
 */
package com.zentador.puliapp.screen.login

import android.app.AlertDialog
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.jpush.android.api.JPushInterface
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.zentador.puliapp.R
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.bean.SmsLoginBean
import com.zentador.puliapp.core.A_LI_YUN_AUTH_SECRET
import com.zentador.puliapp.core.APP_ID
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.BaseActivity
import com.zentador.puliapp.screen.MainActivity
import com.zentador.puliapp.screen.one_key_login.BaseUIConfig
import com.zentador.puliapp.screen.one_key_login.FullPortConfig
import com.zentador.puliapp.screen.web.WebActivity
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.isValidPhone
import com.zentador.puliapp.utils.isVerificationCode
import com.zentador.puliapp.utils.showNetErrorMsg
import com.zentador.puliapp.utils.toPushAlias
import com.zentador.puliapp.utils.toast
import com.zentador.puliapp.utils.eventbus.WXLoginEvent
import com.zentador.puliapp.utils.eventbus.registerEvent
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Screen hosting all login paths; layout comes from getLayout and setup from initView, both called
 * through BaseActivity.
 */
class CodeLoginActivity : BaseActivity() {
    val TAG = "one_key_login"

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var tvGetCode: TextView
    private lateinit var tvLogin: TextView
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacyAgreement: TextView
    private lateinit var ivRead: ImageView
    private lateinit var clOneKeyLogin: View
    private lateinit var ivPhone: ImageView
    private lateinit var ivDelete: ImageView
    /**
     * Toggled by the llRead row; the code login, one-key button, phone icon and WeChat button all
     * return early with a toast while this is false.
     */
    private var isReadAndAgree = false

    /**
     * Created and registered with APP_ID on first access, which happens in wxLogin, so the APP_ID
     * value at that moment is the one used.
     */
    val api: IWXAPI by lazy {
        val api = WXAPIFactory.createWXAPI(
            this, APP_ID, false
        )
        api.registerApp(APP_ID)
        api
    }
    lateinit var phoneNumberAuthHelper: PhoneNumberAuthHelper
    /**
     * Lazy because it needs phoneNumberAuthHelper, which is lateinit and only assigned in
     * initOneLoginSDK; first touched in getLoginToken.
     */
    private val uIConfig: BaseUIConfig by lazy {
        FullPortConfig(
            this, phoneNumberAuthHelper
        )
    }
    /**
     * Sixty-second countdown ticking once per second, driving the get-code button label while it
     * is disabled.
     */
    private val timer by lazy {
        object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, e.g. 59999 ms left shows 59, so the label counts
                // down from 59 or 60 depending on tick timing.
                tvGetCode.text = String.format("%ds后重新获取", millisUntilFinished / 1000)
            }

            /**
             * Restores the label, enabled state and colour that startCountDownTimer changed, so a
             * new code can be requested.
             */
            override fun onFinish() {
                tvGetCode.text = getString(R.string.text_get_code)
                tvGetCode.setEnabled(true)
                tvGetCode.setTextColor(getColor(R.color.textColorYellow))
            }

        }
    }


    /**
     * Views must be bound before initListener, since the listeners and the SDK callbacks touch
     * these lateinit fields.
     */
    override fun initView() {
        etPhone = findViewById(R.id.etPhone)
        etCode = findViewById(R.id.etCode)
        tvGetCode = findViewById(R.id.tvGetCode)
        tvLogin = findViewById(R.id.tvLogin)
        tvUserAgreement = findViewById(R.id.tvUserAgreement)
        tvPrivacyAgreement = findViewById(R.id.tvPrivacyAgreement)
        ivRead = findViewById(R.id.ivRead)
        clOneKeyLogin = findViewById(R.id.clOneKeyLogin)
        ivPhone = findViewById(R.id.ivPhone)
        ivDelete = findViewById(R.id.ivDelete)
        initListener()
        initEvent()
        // A stored true means the user agreed in an earlier session, so the dialog is skipped and
        // the SDK starts at once.
        if (SharedPreferencesManager.instance.isShowInitPrivacy) {
            initOneLoginSDK()
        } else {
            startDialog()
        }
    }

    /**
     * A posted WXLoginEvent carries the authorization code that wechatLogin exchanges for a
     * session.
     */
    private fun initEvent() {
        registerEvent<WXLoginEvent> {
            wechatLogin( it.code)
        }
    }

    private fun getAliYunPhoneInfo() {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiManager.instance.apiService.getAliYunPhoneInfo(getSignMap())
                }
                if (response.isSuccess()) {
                    A_LI_YUN_AUTH_SECRET = response.data!!.androidAppSecret
                } else {
                    toast(this@CodeLoginActivity,response.msg)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                showNetErrorMsg(this@CodeLoginActivity, e)
                Log.e(TAG, "error:${e.message}")
            }
        }
    }

    /**
     * Must run before getLoginToken or the lazy uIConfig, because both read the lateinit
     * phoneNumberAuthHelper.
     */
    private fun initOneLoginSDK() {
        phoneNumberAuthHelper =
            PhoneNumberAuthHelper.getInstance(this, object : TokenResultListener {
                override fun onTokenSuccess(s: String?) {
                    // The environment check started below reports here. Only the code "600024"
                    // reveals the one-key views and opens the auth page straight away with a 5000
                    // ms timeout. Any other code hides them, and a null result changes nothing.
                    s?.let {
                        if (JSONObject(it).optString("code") == "600024") {
                            clOneKeyLogin.visibility = View.VISIBLE
                            ivPhone.visibility = View.VISIBLE
                            getLoginToken(5000)
                        } else {
                            clOneKeyLogin.visibility = View.GONE
                            ivPhone.visibility = View.GONE
                        }
                    }

                }

                override fun onTokenFailed(p0: String?) {
                    Log.e("login", "login failed ===" + p0)
                }
            })

        phoneNumberAuthHelper.reporter.setLoggerEnable(true)
        // The secret is read from A_LI_YUN_AUTH_SECRET at this moment; later changes to it are not
        // passed to the helper here.
        phoneNumberAuthHelper.setAuthSDKInfo(A_LI_YUN_AUTH_SECRET);
        // Asynchronous; its outcome arrives in onTokenSuccess or onTokenFailed of the listener
        // given to getInstance above.
        phoneNumberAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
        phoneNumberAuthHelper.setAuthPageUseDayLight(false)
    }

    private fun notifyReadAndAgree() {
        // Only redraws the checkbox icon; callers flip isReadAndAgree first.
        ivRead.setImageResource(if (isReadAndAgree) R.drawable.ic_cb_select else R.drawable.ic_cb_unselect)
    }

    private fun initListener() {
        findViewById<View>(R.id.llRead).setOnClickListener {
            isReadAndAgree = !isReadAndAgree
            notifyReadAndAgree()
        }
        // Checks run in a fixed order, agreement then phone format then code format, and each
        // failure shows its own toast and sends nothing.
        tvLogin.setOnClickListener {
            if (!isReadAndAgree) {
                toast(this,R.string.text_please_read_and_agreen)
                return@setOnClickListener
            }
            val phone = etPhone.text.toString()
            val code = etCode.text.toString()
            if (phone.isValidPhone()) {
                if (etCode.text.toString().isVerificationCode()) {
                    // Phone and code are sent both inside the signed map and as separate
                    // arguments. A null response.data throws inside the try, so it lands in the
                    // catch branch like a network error.
                    lifecycleScope.launch {
                        try {
                            val response = withContext(Dispatchers.IO) {
                                ApiManager.instance.apiService.smsLogin(
                                    getSignMap(
                                        mapOf(
                                            "phoneNo" to
                                                    phone,
                                            "smsCode" to code
                                        )
                                    ),
                                    phone,
                                    code
                                )
                            }
                            loginSuccess( response.data!!)
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            showNetErrorMsg(this@CodeLoginActivity, e)
                            Log.e(TAG, "error=${e.message}")
                        }
                    }
                } else {
                    toast(this,R.string.text_verification_code_error)
                }
            } else {
                toast(this,R.string.text_phone_error)
            }
        }

        // The countdown starts before the request is sent, so the button stays disabled for the
        // full 60 s even if sending fails.
        tvGetCode.setOnClickListener {
            etPhone.text.toString().takeIf { it.isValidPhone() }?.let {
                startCountDownTimer()
                getCode(it)
            } ?: run {
                toast(this,R.string.text_phone_error)
            }
        }
        ivPhone.setOnClickListener {
            if (!isReadAndAgree) {
                toast(this,R.string.text_please_read_and_agreen)
                return@setOnClickListener
            }
            getLoginToken(5000)
        }
        findViewById<View>(R.id.ivWechat).setOnClickListener {
            if (!isReadAndAgree) {
                toast(this,R.string.text_please_read_and_agreen)
                return@setOnClickListener
            }
            wxLogin()
        }
        tvUserAgreement.setOnClickListener {
            // A missing appConfig or URL falls back to an empty string rather than skipping the
            // launch.
            WebActivity.launch(this, appConfig?.userAgreementUrl ?: "", getString(R.string.text_user_agreement))
        }
        tvPrivacyAgreement.setOnClickListener {
            WebActivity.launch(this, appConfig?.privacyPolicyUrl ?: "", getString(R.string.text_privacy_agreement))
        }
        findViewById<View>(R.id.tvOneKeyLogin).setOnClickListener {
            if (!isReadAndAgree) {
                toast(this,R.string.text_please_read_and_agreen)
                return@setOnClickListener
            }
            getLoginToken(5000)
        }
        // Clearing the text fires afterTextChanged below, which hides this icon again.
        ivDelete.setOnClickListener {
            etPhone.setText("")
        }
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Delete icon shows only while the phone field has at least one character, e.g.
                // length 0 is GONE and length 1 is VISIBLE.
                ivDelete.visibility = if((s?.length ?:0) <= 0) View.GONE else View.VISIBLE
            }

        })
    }

    /**
     * Shared end of all four login paths. It persists the bean first, so the session exists before
     * MainActivity starts. getUserInfo runs in lifecycleScope, which this activity owns, and
     * finish() follows immediately.
     */
    fun loginSuccess(bean: SmsLoginBean) {
        SharedPreferencesManager.instance.loginSuccess(bean)
        getUserInfo(bean.refreshToken, bean.accessToken)
        MainActivity.launch(this)
        finish()
    }

    /**
     * Visual disable mirrors onFinish, which restores colour and enabled state when the 60 s
     * elapse.
     */
    private fun startCountDownTimer() {
        timer.start()
        tvGetCode.setTextColor(getColor(R.color.textColorHint))
        tvGetCode.setEnabled(false)
    }

    private fun stopCountDownTimer() {
        timer.cancel()
    }

    /**
     * Cancelling stops further onTick/onFinish calls from touching views of a destroyed activity.
     */
    override fun onDestroy() {
        stopCountDownTimer()
        super.onDestroy()
    }

    private fun getWeChatInfo() {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiManager.instance.apiService.getWeChatInfo(getSignMap())
                }
                if (response.isSuccess()) {
                    APP_ID = response.data!!.appId
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                showNetErrorMsg(this@CodeLoginActivity, e)
                Log.e(TAG, "error=${e.message}")
            }
        }
    }

    /**
     * Fire-and-forget: the response is ignored and only exceptions surface as an error toast.
     */
    private fun getCode(phone: String) {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiManager.instance.apiService.sendSms(
                        getSignMap(mapOf("phoneNo" to phone)),
                        phone
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                showNetErrorMsg(this@CodeLoginActivity, e)
                Log.e(TAG, "error:${e.message}")
            }
        }
    }

    /**
     * Configures the full-screen auth page, then installs a listener that replaces any earlier
     * one. The listener turns a "600000" token result into a backend login. It is removed after
     * that result or after a failure, and results with other codes leave it installed. The timeout
     * is in milliseconds, and every caller passes 5000.
     */
    private fun getLoginToken(timeout: Int) {
        uIConfig.configAuthPage()
        phoneNumberAuthHelper.setAuthListener(object : TokenResultListener {
            override fun onTokenSuccess(response: String) {
                try {
                    TokenRet.fromJson(response).takeIf { it.code == "600000" }?.also {
                        Log.i(TAG, "获取token成功")
                        // A null token skips the backend call but still clears the listener below.
                        it.token?.let { token ->
                            loginByAliYunToken(token)
                        }
                        phoneNumberAuthHelper.setAuthListener(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onTokenFailed(errorMsg: String) {
                Log.e(TAG, "获取token失败：$errorMsg")
                // On failure the auth page is closed explicitly and the listener dropped, so a
                // later getLoginToken starts clean.
                phoneNumberAuthHelper.quitLoginPage()
                phoneNumberAuthHelper.setAuthListener(null)
            }
        })
        phoneNumberAuthHelper.getLoginToken(this, timeout)
        Log.e(TAG, "正在唤起授权页")
    }

    private fun loginByAliYunToken(loginToken: String) {
        // The loading dialog is hidden on both the success and error paths. In the catch branch
        // this happens before a cancellation is rethrown, so it never stays up.
        loadingDialog.showLoading()
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiManager.instance.apiService.localPhoneLoginByAliYun(
                        getSignMap(mapOf("loginToken" to loginToken)), loginToken
                    )
                }
                loadingDialog.hideLoading()
                loginSuccess( response.data!!)
            } catch (e: Exception) {
                loadingDialog.hideLoading()
                if (e is CancellationException) throw e
                showNetErrorMsg(this@CodeLoginActivity, e)
                Log.e(TAG, "error:${e.message}")
            }
        }
    }

    override fun getLayout()= R.layout.activity_code_login

    override fun initData() {

    }

    /**
     * Returns silently, logging only, when WeChat is not installed. Otherwise it asks for the
     * snsapi_userinfo scope, and the resulting code comes back as a WXLoginEvent.
     */
    private fun wxLogin() {
        if (!api.isWXAppInstalled) {
            Log.i(TAG, "您还未安装微信客户端！")
            return
        }
        // send oauth request
        val req: SendAuth.Req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        api.sendReq(req)
    }

    /**
     * Same response handling as the SMS login: a null data field ends in the catch branch, and
     * cancellation is rethrown so the coroutine stops normally.
     */
    private fun wechatLogin( code: String) {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiManager.instance.apiService.wechatLogin(
                        getSignMap(mapOf("code" to code)),
                        code
                    )
                }
                loginSuccess( response.data!!)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                showNetErrorMsg(this@CodeLoginActivity, e)
                Log.i(TAG, "error:${e.message}")
            }
        }
    }

    /**
     * Stores the user id and sets the push alias with sequence 101 from that id. Any exception,
     * including a missing data field, is swallowed.
     */
    private fun getUserInfo(refreshToken: String, accessToken: String) {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiManager.instance.apiService.queryBuddhaUserInfo(
                        getSignMap(mapOf("accessToken" to accessToken)),
                        accessToken
                    )
                }
                val data = response.data
                SharedPreferencesManager.instance.userId = data!!.id
                JPushInterface.setAlias(this@CodeLoginActivity, 101, data.id.toPushAlias())
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Consent dialog shown when no agreement is stored. It is non-cancelable, so only its two
     * buttons close it, and content is set after show() because the window is used as the
     * container.
     */
    private fun startDialog() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        // Without a window the dialog stays shown with no content or buttons wired.
        if (window == null) {
            return
        }
        window.setContentView(R.layout.dialog_initmate)
        window.setGravity(Gravity.CENTER)
        val p = window.attributes //获取对话框当前的参数值
        val d = windowManager.defaultDisplay
        // Dialog width is 90 % of the display width, e.g. 1080 px gives 972 px.
        p.width = (d.width * 0.9).toInt()
        window.attributes = p
        val tv_content = window.findViewById<TextView>(R.id.tv_content)
        val tv_cancel = window.findViewById<TextView>(R.id.tv_cancel)
        val tv_agree = window.findViewById<TextView>(R.id.tv_agree)
        val str = "感谢您选择菩礼APP!我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款，尤其是:" +
                "1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款；" +
                "2.约定我们的限制责任、免责条款；" +
                "3.其他以颜色或加粗进行标识的重要条款。" +
                "如您对以上协议有任何疑问，可通过人工客服或发邮件至support@company.example与我们联系。" +
                "您点击\"同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。" +
                "如您同意以上协议内容，请点击“同意并继续”开始使用我们的产品和服务!"


        val builder = SpannableStringBuilder()
        builder.append(str)
        //设置第一个span
        var startIndex = str.indexOf("《")
        var endIndex = startIndex + 6
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                tvPrivacyAgreement.callOnClick()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.textColorYellow) //设置文字颜色
                ds.isUnderlineText = false
            }
        }, startIndex, endIndex, 0)

        //设置第二个span
        startIndex = str.lastIndexOf("《")
        endIndex = startIndex + 6
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                tvUserAgreement.callOnClick()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.textColorYellow) //设置文字颜色
                ds.isUnderlineText = false
            }
        }, startIndex, endIndex, 0)

        // LinkMovementMethod is needed for the ClickableSpans to receive taps; without it the text
        // only shows coloured.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance())
        tv_content.setText(builder, TextView.BufferType.SPANNABLE)
        // Declining stores false and finishes the activity, so the dialog appears again on the
        // next launch.
        tv_cancel.setOnClickListener {
            SharedPreferencesManager.instance.isShowInitPrivacy = false
            dialog.cancel()
            finish()
        }
        // Agreeing stores true so later launches skip the dialog, then starts the SDK that
        // initView would otherwise have started.
        tv_agree.setOnClickListener {
            SharedPreferencesManager.instance.isShowInitPrivacy = true
            initOneLoginSDK()
            dialog.cancel()
        }
    }

}
