/*
 * Shows a URL in a BridgeWebView under a title bar, with both passed in as intent extras by
 * launch. initView reads the extras, sets up the views and configures the WebView and bridge
 * handlers, and then initData loads the URL. Links with a non-http scheme are handed to other
 * apps, and http(s) links stay in this WebView. Pages can call two bridge handlers, one to get an
 * RSA signature and one to jump to code login.
 */
package com.zentador.puliapp.screen.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView

import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.zentador.puliapp.R
import com.zentador.puliapp.api.RSAUtils
import com.zentador.puliapp.screen.BaseActivity
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.utils.isAppPage

import org.json.JSONObject

class WebActivity : BaseActivity() {

    /**
     * This is lateinit and set only in initView, so initData throws
     * UninitializedPropertyAccessException if it runs first.
     */
    private lateinit var webUrl: String
    lateinit var webView: BridgeWebView

    companion object {
        private const val PARAMS_URL = "params_url"
        private const val PARAMS_TITLE = "params_title"

        /**
         * A null title extra leaves the title TextView empty.
         */
        fun launch(context: Context, url: String, title: String) {
            val intent = Intent(context, WebActivity::class.java).apply {
                putExtra(PARAMS_URL, url)
                putExtra(PARAMS_TITLE, title)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_web_view
    }

    override fun initView() {
        webView = findViewById(R.id.webView)
        // A missing URL extra becomes an empty string, which is what initData passes to loadUrl.
        webUrl = intent.getStringExtra(PARAMS_URL) ?: ""
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra(PARAMS_TITLE)
        initWebView()
    }

    override fun initData() {
        webView.loadUrl(webUrl)
    }

    private fun initWebView() {
        // JavaScript must be on for the bridge handlers registered below to be called from the
        // page.
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : BridgeWebViewClient(webView) {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Bridge messages from the page go to the bridge's client first.
                if (super.shouldOverrideUrlLoading(view, request)) return true
                val url = request?.url.toString()
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startIfAnyApp(intent)
                    return true
                } else {
                    view?.loadUrl(url)
                    return true
                }
            }
        }
        webView.registerHandler("getSign") { data, function ->
            Log.i("test===data:getSign=", data ?: "")
            // This expects a JSON object with a "signContent" string. A missing key signs an empty
            // string.
            val jsonObj = JSONObject(data)
            val signContent = jsonObj.optString("signContent")
            // Only the app's own pages get a signature.
            function?.onCallBack(if (webView.url.isAppPage()) RSAUtils.createSign(signContent) else "")
        }
        webView.registerHandler("jumpLogin") { data, function ->
            startActivity(Intent(this, CodeLoginActivity::class.java))
            finish()
        }
    }
}
