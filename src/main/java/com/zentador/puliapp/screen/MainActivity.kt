/*
 * Hosts the app's main web page in a BridgeWebView and connects that page to native features
 * through named bridge handlers: sharing, request signing, token supply and refresh, picture
 * saving, home-screen widgets, login and mini-program payment. On startup, initView reaches
 * next(), which sets the push alias, configures the WebView and its handlers, subscribes to
 * events, forwards any jump URL and loads the configured home page. Several fields carry state
 * across calls: mFilePathCallback links the file chooser to onActivityResult, savePicData and
 * saveCallBackFunction link savePic to the permission result, sharePlatform links share requests
 * to their results, and isCanFinish decides whether finish() really closes the screen.
 */
package com.zentador.puliapp.screen

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cn.jpush.android.api.JPushInterface
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.gson.Gson
import com.muugi.shortcut.core.Shortcut
import com.muugi.shortcut.setting.ShortcutPermission
import com.zentador.puliapp.R
import com.zentador.puliapp.api.ApiManager
import com.zentador.puliapp.api.RSAUtils
import com.zentador.puliapp.api.bean.AppWidgetBean
import com.zentador.puliapp.api.bean.AppWidgetType
import com.zentador.puliapp.api.bean.ShareBean
import com.zentador.puliapp.core.BASES_DOMAIN
import com.zentador.puliapp.core.PAY_REFERER
import com.zentador.puliapp.core.PuLiApp
import com.zentador.puliapp.core.appConfig
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.screen.web.WebActivity
import com.zentador.puliapp.utils.PhotoUtils
import com.zentador.puliapp.utils.SharedPreferencesManager
import com.zentador.puliapp.utils.eventbus.CommonEvent
import com.zentador.puliapp.utils.eventbus.EventType
import com.zentador.puliapp.utils.eventbus.WXMiniProgramEvent
import com.zentador.puliapp.utils.eventbus.WXShareEvent
import com.zentador.puliapp.utils.eventbus.registerEvent
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.isAppPage
import com.zentador.puliapp.utils.image.BitmapUtil
import com.zentador.puliapp.utils.image.FilePath
import com.zentador.puliapp.utils.image.PicturesUtil
import com.zentador.puliapp.utils.pay.launchMiniProgramPay
import com.zentador.puliapp.utils.share.QQShareUtils
import com.zentador.puliapp.utils.share.sharePic
import com.zentador.puliapp.utils.share.shareWeb
import com.zentador.puliapp.utils.showNetErrorMsg
import com.zentador.puliapp.utils.toPushAlias
import com.zentador.puliapp.utils.toast
import com.zentador.puliapp.widget.BigWidget
import com.zentador.puliapp.widget.MiddleWidget
import com.zentador.puliapp.widget.SmallWidget
import com.sina.weibo.sdk.share.WbShareCallback
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Native shell around the main web page; finish() is overridden, so closing the screen needs
 * isCanFinish set to true first.
 */
class MainActivity : BaseActivity() {
    lateinit var webView: BridgeWebView
    lateinit var flRootView: FrameLayout
    /**
     * Request code for the generic file chooser; onActivityResult matches it to answer the pending
     * WebView file callback.
     */
    private val REQUEST_CODE_FILE = 1009
    private val TAG = "MainActivity==="
    /**
     * Created on first use and passed to initAppUpdateEvent, so the update progress UI exists only
     * once an update event is wired.
     */
    private val updateAppProgress by lazy { UpdateAppProgress(this) }
    override fun getLayout(): Int = R.layout.activity_main
    override fun initData() {

    }

    /**
     * Both views must be bound before next(), because next() configures webView and loads pages
     * into it.
     */
    override fun initView() {
        flRootView=findViewById(R.id.fl_root_view)
        webView = findViewById(R.id.webView)
        next()


    }

    companion object {
        const val JUMP_URL = "jump_url"
        /**
         * The extra is always put, even when jumpUrl is null; next() and onNewIntent both skip a
         * null value.
         */
        fun launch(context: Context, jumpUrl: String? = null) {
            Log.i("test_push_main_launch", jumpUrl ?: "")
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                putExtra(
                    JUMP_URL, jumpUrl
                )
            })
        }
    }

    /**
     * Order matters here: initWebView registers the bridge handlers before checkUpdateApp loads
     * the home page, so the page can call them as soon as it runs.
     */
    private fun next() {
        val token = SharedPreferencesManager.instance.userId
        // The alias is set only for a logged-in user; a null or blank id sends nothing to the push
        // service.
        if (!token.isNullOrBlank()) {
            JPushInterface.setAlias(
                this, 101, token.toPushAlias()
            )
        }
        initWebView()
        initEvent()
        val jumpUrl = intent.getStringExtra(JUMP_URL)

        Log.i("test_push_main_initview", jumpUrl ?: "")

        // A jump URL opens a separate WebActivity on top of this screen, while this screen still
        // loads its own home page afterwards.
        intent.getStringExtra(JUMP_URL)?.apply {
            WebActivity.launch(this@MainActivity, this, "")
        }

        checkUpdateApp()
        //适配三方模块
        (application as? PuLiApp)?.apply {
            initSinaSdk()
        }
    }

    /**
     * Covers a launch that reuses an existing instance, where initView and next() do not run
     * again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getStringExtra(JUMP_URL)?.apply {
            WebActivity.launch(this@MainActivity, this, "")
        }

    }

    /**
     * When appConfig is null, no home page is loaded and no update check runs.
     */
    private fun checkUpdateApp() {
        appConfig?.apply {
            appHomeUrl?.let {
                webView.loadUrl(it)
            }
            // A forceUpdateApp value of 1 passes true, asking for a forced update; any other value
            // passes false.
            checkUpdate(
                androidVersion,
                androidFile,
                forceUpdateApp == 1
            )
        }
    }

    private fun initEvent() {
        initAppUpdateEvent(updateAppProgress)
        // The WeChat result event has no platform field, so it is reported with the sharePlatform
        // stored by the last share request.
        registerEvent<WXShareEvent> {
            Log.i(TAG, "wx code===${it.result}")
            shareCallbackToH5(sharePlatform,it.result)
        }
        registerEvent<CommonEvent> {
            when (it.type) {
                // isCanFinish is set first because the overridden finish() otherwise only steps
                // back in the WebView or opens the exit dialog.
                EventType.FINISH_MAIN_ACTIVITY,EventType.CloseAccount -> {
                    isCanFinish =true
                    finish()
                }
                else -> {

                }
            }
        }
        registerEvent<WXMiniProgramEvent> {
            Log.i(TAG, "pay orderNo===${it.orderNo}")
            val orderNo = it.orderNo
            // For order "A1" this loads the order detail page under BASES_DOMAIN with orderNo=A1;
            // a null or blank order number only shows a failure toast.
            if (!orderNo.isNullOrBlank()) {
                Toast.makeText(this, "跳转订单详情", Toast.LENGTH_SHORT).show()
                //跳转到订单详情
                val jumpOrderUrl = "${BASES_DOMAIN}/puliui/#/mine_order_detail?orderNo=$orderNo&jypType=shop"
                webView.loadUrl(jumpOrderUrl)
            } else {
                Toast.makeText(this, "跳转支付失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initWebView() {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // MIXED_CONTENT_NEVER_ALLOW stops an HTTPS page from loading HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        //WebChromeClient主要辅助WebView处理Javascript的对话框、网站图标、网站title、加载进度等
        webView.setWebChromeClient(webViewChromeClient)
        //WebViewClient主要帮助WebView处理各种通知、请求事件的
        webView.setWebViewClient(object : BridgeWebViewClient(webView) {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                Log.e("onReceivedError", "error=${error?.errorCode}:${error?.description}")
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url.toString()
                Log.i("shouldOverrideUrlLoading", "url=$url")

                // Every http or https navigation is reloaded inside this WebView with the Referer
                // header set to PAY_REFERER; returning true stops the WebView from loading the URL
                // a second time without the header.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    val header = HashMap<String, String>()
                    header["Referer"] = PAY_REFERER
                    view?.loadUrl(url, header)
                    return true
                }
                if (url.startsWith("wx.tenpay.com")) {
                    val header = HashMap<String, String>()
                    header["Referer"] = PAY_REFERER
                    view?.loadUrl(url, header);
                    return true
                }
                // WeChat and Alipay scheme links cannot be shown by the WebView, so they are
                // handed to startIfAnyApp as ACTION_VIEW intents.
                if (url.startsWith("weixin://")) { //微信 跳转
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startIfAnyApp(i)
                    return true
                }
                if (url.startsWith("alipays:") || url.startsWith("alipay")) { //支付宝跳转支付完成

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startIfAnyApp(intent)
                    return true
                }
                // Other schemes fall through to BridgeWebViewClient, which handles the JS bridge's
                // own messages.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i("onPageFinished", "url=$url")
                super.onPageFinished(view, url)
                // Closes the loading dialog after each finished page load, including pages reached
                // by in-page navigation.
                loadingDialog.hideLoading()
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                Log.e("onReceivedSslError", "error=$error")
                // Any certificate error cancels the load, so the page is not shown over that
                // connection.
                handler?.cancel()
            }
        })

        setCallback()
    }

    /**
     * Opens the system chooser for the WebView's accepted type; the result comes back in
     * onActivityResult under REQUEST_CODE_FILE.
     */
    private fun openCustomServiceProcess(type: String?) {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        if (!TextUtils.isEmpty(type)) {
            i.setType(type)
            if (type == "image/*") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                }
            } else if (type == "camera/*") {
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
                return;
            }
        } else {
            // An empty or null accept type lets the user pick a file of any type.
            i.setType("*/*");
        }
        startActivityForResult(Intent.createChooser(i, "请选择文件"), REQUEST_CODE_FILE)
    }

    /**
     * Pending WebView file-chooser answer, set in onShowFileChooser and answered then cleared in
     * onActivityResult or in openCustomServiceProcess.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    private val webViewChromeClient = object : WebChromeClient() {

        override fun onShowFileChooser(
            webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // The callback is kept before any picker starts, so the activity result can still
            // reach it after the picker returns.
            if (filePathCallback != null) {
                mFilePathCallback = filePathCallback
                val acceptTypes = fileChooserParams.acceptTypes
                if (acceptTypes.contains("image/*")) {
                    PhotoUtils.startAlbum(this@MainActivity)
                } else {
                    openCustomServiceProcess(acceptTypes.firstOrNull())
                }
            }
            // Returning true tells the WebView the app will answer the callback itself, even when
            // filePathCallback was null and no picker opened.
            return true
        }

    }

    /**
     * Registers the named handlers the page can call through the JS bridge; each handler gets the
     * page's data string and an optional CallBackFunction for the reply.
     */
    private fun setCallback() {
        webView.registerHandler(
            "appShare",
            object : BridgeHandler {
                override fun handler(data: String?, function: CallBackFunction?) {
                    Log.i("test===data", "appShare：${data ?: ""}")
                    // The share icon is downloaded on the IO dispatcher before sharing, and the
                    // platform is stored so the async share result can be reported back under it.
                    val shareBean = Gson().fromJson(data, ShareBean::class.java)
                    lifecycleScope.launch {
                        val iconBitmap = withContext(Dispatchers.IO) {
                            BitmapUtil.getBitmap(shareBean.icon)
                        }
                        shareBean.bitmap = iconBitmap
                        sharePlatform = shareBean.plateform
                        if (shareBean.plateform == "qq") {
                            QQShareUtils.shareToQQ(qqTencent, this@MainActivity, qqShareListener, shareBean)
                        } else {
                            shareWeb(this@MainActivity, shareBean)
                        }
                    }

                }

            }
        )
        webView.registerHandler(
            "wordShare",
            BridgeHandler { data, function ->
                Log.i("test===data", "wordShare：${data ?: ""}")
                data?.let { it ->
                    lifecycleScope.launch {
                        // Reads "plateform" and "picContent" from the page's JSON; "qq" goes
                        // through the QQ SDK, every other value through sharePic.
                        val share = JSONObject(it).optString("plateform")
                        sharePlatform = share
                        val content = JSONObject(it).optString("picContent")
                        val bitmap = withContext(Dispatchers.IO) {
                            BitmapUtil.getBitmap(content)
                        }
                        if (share == "qq") {
                            QQShareUtils.sharePic(qqTencent, this@MainActivity, qqShareListener, bitmap)
                        } else {
                            sharePic(this@MainActivity, share, bitmap)
                        }

                    }
                }
            }
        )
        webView.registerHandler(
            "getSign",
            BridgeHandler { data, function ->
                Log.i("test===getSign=", data ?: "")
                // The reply is a signature of signContent when the current page passes isAppPage,
                // otherwise an empty string.
                val signContent = JSONObject(data).optString("signContent")
                // Only the app's own pages get a signature.
                function?.onCallBack(if (webView.url.isAppPage()) RSAUtils.createSign(signContent) else "")
            }
        )

        webView.registerHandler(
            "getUserToken",
            BridgeHandler { data, function ->
                Log.i("test===data:getUserToken=", data ?: "")
                // Both values are milliseconds left before expiry; for an access token expiring
                // 5000 ms from now, moreTime is 5000 and the stored token is returned at once.
                val moreTime = SharedPreferencesManager.instance.accessTokenExpire - System.currentTimeMillis()
                val refreshTime = SharedPreferencesManager.instance.refreshTokenExpire - System.currentTimeMillis()

                when {
                    !webView.url.isAppPage() -> { //只给本站页面
                        function?.onCallBack("")
                    }
                    // The checks run in order: a page that fails isAppPage gets an empty reply
                    // before any token is looked at.
                    moreTime > 0 -> { //认证token可用
                        function?.onCallBack(SharedPreferencesManager.instance.accessToken)
                    }
                    // With the access token expired but the refresh token still valid, both tokens
                    // are sent, signed by getSignMap, to refreshToken on the IO dispatcher.
                    refreshTime > 0 -> { //重新刷新认证
                        lifecycleScope.launch {
                            try {
                                val refreshToken = SharedPreferencesManager.instance.refreshToken
                                val accessToken = SharedPreferencesManager.instance.accessToken
                                val mapData = mapOf("refreshToken" to refreshToken, "accessToken" to accessToken)
                                val data = withContext(Dispatchers.IO) {
                                    ApiManager.instance.apiService.refreshToken(
                                        getSignMap(mapData), refreshToken, accessToken
                                    )
                                }
                                // A returned token is saved through loginSuccess and handed to the
                                // page; a null response or null data replies with an empty string.
                                data?.data?.let { tokenBean ->
                                    SharedPreferencesManager.instance.loginSuccess(tokenBean)
                                    function?.onCallBack(tokenBean.accessToken)
                                } ?: function?.onCallBack("")

                            } catch (e: Exception) {
                                // A closed screen's cancelled refresh is no failed login.
                                if (e is CancellationException) throw e
                                function?.onCallBack("")
                                showNetErrorMsg(this@MainActivity, e)
                                isCanFinish = true
                                startActivity(Intent(this@MainActivity, CodeLoginActivity::class.java))
                                finish()
                            }
                        }
                    }

                    else -> {
                        // Both tokens expired: the page gets an empty reply, and the user is sent
                        // to code login while this screen really finishes.
                        function?.onCallBack("")
                        toast("登录过期")
                        isCanFinish = true
                        startActivity(Intent(this, CodeLoginActivity::class.java))
                        finish()
                    }
                }
            }
        )
        webView.registerHandler(
            "jumpSetting",
            BridgeHandler { data, function ->
                Log.i("test===data", "jumpSetting：${data ?: ""}")
                startActivity(Intent(this, SettingActivity::class.java))
            }
        )
        webView.registerHandler(
            "setModule",
            BridgeHandler { data, function ->
                Log.i("test===data:setModule", "setModule：${data ?: ""}")
                // The page's JSON is read into an AppWidgetBean, whose type chooses the widget
                // size in showAppWidget.
                showAppWidget(Gson().fromJson(data, AppWidgetBean::class.java))
            }
        )
        webView.registerHandler(
            "savePic",
            BridgeHandler { data, function ->
                Log.i("test===data:savePic", "savePic：${data ?: ""}")
                // The request is stored before asking for permission, because the grant can arrive
                // later through requestPermissionsPhotoGranted instead of this lambda.
                savePicData = data
                saveCallBackFunction = function
                // The lambda and requestPermissionsPhotoGranted can both call savePic; the second
                // call finds savePicData cleared and does nothing.
                requestPermissionWrite(2) {
                    savePic()
                }

            }
        )
        webView.registerHandler(
            "jumpLogin",
            BridgeHandler { data, function ->
                Log.i("test===data:jumpLogin", "jumpLogin：")
                isCanFinish = true
                startActivity(Intent(this, CodeLoginActivity::class.java))
                finish()
            }
        )
        webView.registerHandler(
            "jumpWxMiniPay",
            object : BridgeHandler {
                override fun handler(data: String?, function: CallBackFunction?) {
                    Log.i("test===data:jumpWxMiniPay", "jumpWxMiniPay===支付订单号orderNo：${data ?: ""}")
                    // The raw data string is passed on as the order number; a null data arrives as
                    // the text "null".
                    launchMiniProgramPay(this@MainActivity,data.toString())
                }
            }
        )
    }


    /**
     * Pending savePic request and its reply, kept between the bridge call and the permission
     * result.
     */
    private var savePicData: String? = null
    private var saveCallBackFunction: CallBackFunction? = null
    /**
     * When false, finish() only navigates back or asks before exiting; code paths that must close
     * the screen set it to true first.
     */
    var isCanFinish=false
    /**
     * Does nothing when no request is pending; otherwise decodes picContent into a bitmap on the
     * IO dispatcher, saves it, replies, and clears the pending state.
     */
    internal fun savePic() {
        savePicData?.let { it ->
            lifecycleScope.launch {
                val content = JSONObject(it).optString("picContent")
                val bitmap = withContext(Dispatchers.IO) {
                    BitmapUtil.getBitmap(content)
                }
                bitmap?.let {
                    // The file is named by the current time in milliseconds, such as
                    // 1700000000000.jpg, in the "puli" pictures folder.
                    File(FilePath.getExternalPicturesPath("puli"), "${System.currentTimeMillis()}.jpg").apply {
                        PicturesUtil.saveBitmap2File(
                            this@MainActivity,
                            it,
                            this,
                            true
                        )
                    }
                }
                // The page receives the text "true" when a bitmap was decoded and "false"
                // otherwise; the file write result is not part of the reply.
                saveCallBackFunction?.onCallBack((bitmap != null).toString())
                savePicData = null
                saveCallBackFunction = null
            }
        }
    }

    /**
     * Runs the save once the storage permission is granted, using the data stored by the savePic
     * bridge handler.
     */
    override fun requestPermissionsPhotoGranted() {
        savePic()
    }

    /**
     * Gives every result to the Weibo SDK first, then answers the file chooser according to the
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.getStringExtra("code")

        wbShareCallback(data)
        // Request code 2 with RESULT_OK answers the chooser with the fixed PhotoUtils.PATH_PHOTO
        // location.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            mFilePathCallback?.onReceiveValue(arrayOf(Uri.parse(PhotoUtils.PATH_PHOTO)))
        } else if (requestCode == PhotoUtils.REQUEST_ALBUM && resultCode == RESULT_OK) {
            val result =
                if (data?.data == null) null else "file://" + PhotoUtils.getPath(this, data.data)
            if (result == null) {
                mFilePathCallback?.onReceiveValue(null)
            } else {
                mFilePathCallback?.onReceiveValue(arrayOf(Uri.parse(result)))
            }
        } else if (requestCode == REQUEST_CODE_FILE) {
            // The picked URI is passed on only when resultCode is RESULT_OK; a cancel answers
            // null, which ends the page's chooser request.
            mFilePathCallback?.onReceiveValue(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
        } else {
            // Any other request code cancels a pending chooser with null, with errors ignored,
            // before the result is given to the QQ SDK for qqShareListener.
            try {
                mFilePathCallback?.onReceiveValue(null)
            } catch (e: Exception) {
            }
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        }
        // A chooser's callback takes one answer only.
        mFilePathCallback = null
    }

    /**
     * Lets the Weibo SDK read a share result from the intent and report it to wbCallback; nothing
     * happens when PuLiApp.wbAPI is null.
     */
    private fun wbShareCallback(data: Intent?) {
        PuLiApp.wbAPI?.doResultIntent(data, wbCallback)
    }

    /**
     * Maps the ShortcutPermission code to a label: 0, 1 and -1 get their own labels and any other
     * value falls back to a fourth.
     */
    private fun checkPermission(context: Context): String {
        when (ShortcutPermission.check(context)) {
            0 -> {
                return "已同意"
            }

            1 -> {
                return "询问"
            }

            -1 -> {
                return "已禁止"
            }
        }
        return "未知"
    }

    //显示桌面小组件
    private fun showAppWidget(appWidgetBean: AppWidgetBean) {
        // Only the label for code -1 blocks the widget; it opens the dialog that leads to the
        // shortcut permission settings.
        if (checkPermission(this) == "已禁止") {
            settingAppPermissionDialog.show()
            return
        }
        // The bean is saved for the chosen size before any widget is updated or pinned, so the
        // provider reads the new data; any type other than small or middle counts as big.
        val provider = when (appWidgetBean.type) {
            AppWidgetType.SMALL.value -> {
                //保存小部件数据
                SharedPreferencesManager.instance.smallWidgetData = appWidgetBean
                ComponentName(baseContext, SmallWidget::class.java)
            }

            AppWidgetType.MIDDLE.value -> {
                //保存小部件数据
                SharedPreferencesManager.instance.middleWidgetData = appWidgetBean
                ComponentName(baseContext, MiddleWidget::class.java)
            }

            else -> {
                //保存小部件数据
                SharedPreferencesManager.instance.bigWidgetData = appWidgetBean
                ComponentName(baseContext, BigWidget::class.java)
            }
        }
        val appWidgetManager = AppWidgetManager.getInstance(baseContext)
        // If a widget of this size is already placed, a refresh broadcast with that provider's
        // REFRESH_ACTION updates it instead of pinning another.
        if (appWidgetManager.getAppWidgetIds(provider).isNotEmpty()) { //更新小组件
            lifecycleScope.launch {
                sendBroadcast(
                    when (appWidgetBean.type) {
                        AppWidgetType.SMALL.value ->
                            Intent().apply {
                                setClass(this@MainActivity, SmallWidget::class.java)
                                action = SmallWidget.REFRESH_ACTION
                            }

                        AppWidgetType.MIDDLE.value ->
                            Intent().apply {
                                setClass(this@MainActivity, MiddleWidget::class.java)
                                action = MiddleWidget.REFRESH_ACTION
                            }

                        else ->
                            Intent().apply {
                                setClass(this@MainActivity, BigWidget::class.java)
                                action = BigWidget.REFRESH_ACTION
                            }
                    }
                )
                toast("更新小组件成功")
            }
        } else {//添加小组件
            // The success toast shows only when the launcher accepts the pin request, and comes
            // one second later.
            if (appWidgetManager.requestPinAppWidget(provider, null, null)) {
                lifecycleScope.launch {
                    delay(1000)
                    toast("添加小组件成功")
                }
            }
        }
    }

    /**
     * Back presses and plain finish() calls first step back through WebView history, and at the
     * first page open the exit dialog.
     */
    override fun finish() {
        if (isCanFinish) {
            super.finish()
            return
        }
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
           exitAppDialog.show()
        }
    }

    /**
     * Confirming sets isCanFinish, so the nested finish() really closes the screen instead of
     * showing this dialog again.
     */
    private val exitAppDialog by lazy {
        getTwoButtonDialog("提示", "是否退出APP", "取消", "确定", false, {
        }, {
            isCanFinish =true
            finish()
        })
    }

    /**
     * Each back key press resets isCanFinish, so an earlier setting cannot let Back close the
     * screen while WebView history remains.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                isCanFinish = false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Confirming opens the system settings where shortcut permission can be granted.
     */
    private val settingAppPermissionDialog by lazy {
        getTwoButtonDialog("权限提示", "添加创建桌面快捷方式才可以添加小组件", "取消", "确定", false, {

        }, {
            Shortcut.singleInstance.openSetting(this)
        })

    }

     /**
      * Platform of the last share started from the page, later used to label WeChat share results.
      */
     var sharePlatform:String=""
    /**
     * QQ success or error is reported to the page as platform "qq"; a cancel or warning reports
     * nothing.
     */
    private val qqShareListener: IUiListener by lazy {
        object : IUiListener {
            override fun onComplete(response: Any?) {
                Toast.makeText(this@MainActivity, "分享成功！", Toast.LENGTH_SHORT).show()
                shareCallbackToH5("qq",true)
            }

            override fun onError(uiError: UiError?) {
                Toast.makeText(this@MainActivity, "分享失败:${uiError?.errorMessage}", Toast.LENGTH_SHORT).show()
                shareCallbackToH5("qq",false)
            }

            override fun onCancel() {
            }

            override fun onWarning(p0: Int) {
            }
        }
    }

    /**
     * Built on first use, and setIsPermissionGranted(true) runs during that creation, before the
     * first QQ share call.
     */
    private val qqTencent: Tencent by lazy {
        Tencent.createInstance(
            "YOUR_QQ_APP_ID",
            applicationContext,
            "com.zentador.puliapp.fileProvider"
        ).apply {
            Tencent.setIsPermissionGranted(true)
        }

    }

    /**
     * Weibo share results are reported to the page as platform "sina"; a cancel reports nothing.
     */
    private val wbCallback by lazy {
        object : WbShareCallback {
            override fun onComplete() {
                shareCallbackToH5("sina",true)
            }

            override fun onError(error: com.sina.weibo.sdk.common.UiError?) {
                shareCallbackToH5("sina",false)
            }

            override fun onCancel() {
            }
        }
    }

    /**
     * Sends the page JSON such as {"shareStatus":"true","plateform":"qq"} through the
     * "shareResultNotice" handler; the status is sent as text, not as a boolean.
     */
    internal fun shareCallbackToH5(platform: String?,isSuccess: Boolean) {
        val obj = JSONObject()
        obj.put("shareStatus", isSuccess.toString())
        obj.put("plateform", platform)

        webView.callHandler("shareResultNotice", obj.toString()) {
            Log.i(TAG, "shareCallback:${it}")
        }
    }
    /**
     * The WebView is stopped, JavaScript is turned off and the view is destroyed before
     * super.onDestroy, so no page script runs against a finished activity.
     */
    override fun onDestroy() {
        webView.stopLoading()
        webView.getSettings().setJavaScriptEnabled(false)
        webView.clearHistory()
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }


}
