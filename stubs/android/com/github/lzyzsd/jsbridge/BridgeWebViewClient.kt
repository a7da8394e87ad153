// Stand-in for com.github.lzyzsd.jsbridge.BridgeWebViewClient (JsBridge library): the WebViewClient that
// carries bridge messages between the page and the BridgeWebView.
//
// Message formats (query values URL-encoded UTF-8; "<answer>" etc. in javascript: calls are JSON string literals):
//   page -> native call:   jsbridge://call?handlerName=<name>&callbackId=<id>&data=<data>
//     native answers with: javascript:WebViewJavascriptBridge._handleResponse("<id>", "<answer>")
//   native -> page call:   javascript:WebViewJavascriptBridge._handleCall("<name>", "<data>", "native_<n>")
//     page answers with:   jsbridge://response?responseId=native_<n>&data=<answer>
// onPageFinished injects a small script (window.WebViewJavascriptBridge with callHandler / registerHandler)
// that sends these URLs through a hidden iframe, so a real page can use the bridge.
package com.github.lzyzsd.jsbridge

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLDecoder
import org.json.JSONObject

open class BridgeWebViewClient(private val webView: BridgeWebView) : WebViewClient() {

    /** Takes jsbridge:// URLs as bridge messages; any other URL goes to the default handling. */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        if (!url.startsWith(SCHEME)) return super.shouldOverrideUrlLoading(view, request)
        val params = url.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        when (url.removePrefix(SCHEME).substringBefore('?')) {
            "call" -> {
                val name = params["handlerName"] ?: ""
                val callbackId = params["callbackId"]
                val handler = webView.handlers[name]
                if (handler == null) {
                    Log.w(TAG, "no handler registered for $name")
                } else {
                    val answer = if (callbackId.isNullOrEmpty()) null else CallBackFunction {
                        webView.loadUrl("javascript:$JS_BRIDGE._handleResponse(${jsString(callbackId)}, ${jsString(it)})")
                    }
                    handler.handler(params["data"], answer)
                }
            }
            "response" -> webView.pendingCallbacks.remove(params["responseId"])?.onCallBack(params["data"])
            else -> Log.w(TAG, "unknown bridge message $url")
        }
        return true
    }

    /** Injects the page side of the bridge once the page has loaded. */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.evaluateJavascript(PAGE_SCRIPT, null)
    }

    companion object {
        private const val TAG = "BridgeWebViewClient"
        const val SCHEME = "jsbridge://"
        const val JS_BRIDGE = "WebViewJavascriptBridge"

        /** The text as a JavaScript string literal; null as "". */
        internal fun jsString(text: String?): String = JSONObject.quote(text ?: "")

        private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

        private val PAGE_SCRIPT = """
            (function(){if(window.$JS_BRIDGE)return;var n=0,cbs={},hs={};
            function send(u){var f=document.createElement('iframe');f.style.display='none';f.src=u;
            document.documentElement.appendChild(f);setTimeout(function(){f.parentNode.removeChild(f)},0)}
            function enc(d){return encodeURIComponent(d==null?'':typeof d=='string'?d:JSON.stringify(d))}
            window.$JS_BRIDGE={
            callHandler:function(name,data,cb){var id='cb_'+(++n);if(cb)cbs[id]=cb;
            send('${SCHEME}call?handlerName='+enc(name)+'&callbackId='+id+'&data='+enc(data))},
            registerHandler:function(name,h){hs[name]=h},
            _handleResponse:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data)},
            _handleCall:function(name,data,id){var h=hs[name];if(h)h(data,function(a){
            send('${SCHEME}response?responseId='+enc(id)+'&data='+enc(a))})}};
            document.dispatchEvent(new Event('${JS_BRIDGE}Ready'))})();
        """.trimIndent()
    }
}
