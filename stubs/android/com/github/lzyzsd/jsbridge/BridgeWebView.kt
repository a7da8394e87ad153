// Stand-in for com.github.lzyzsd.jsbridge.BridgeWebView (JsBridge library): a WebView that keeps the
// native handlers the page calls and the callbacks waiting for the page's answers.
// The message formats are described in BridgeWebViewClient.
package com.github.lzyzsd.jsbridge

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class BridgeWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    /** Native handlers by name, called by the page through jsbridge://call URLs. */
    internal val handlers = HashMap<String, BridgeHandler>()

    /** Callbacks of native calls by id, answered by the page through jsbridge://response URLs. */
    internal val pendingCallbacks = HashMap<String, CallBackFunction>()

    private var lastCallId = 0

    /** Registers the native handler the page calls as [handlerName]. */
    fun registerHandler(handlerName: String, handler: BridgeHandler) {
        handlers[handlerName] = handler
    }

    /**
     * Calls the page's handler [handlerName] with [data] under a fresh id "native_<n>";
     * the page's answer for that id goes to [callBack].
     */
    fun callHandler(handlerName: String, data: String?, callBack: CallBackFunction?) {
        val callId = "native_${++lastCallId}"
        callBack?.let { pendingCallbacks[callId] = it }
        loadUrl(
            "javascript:${BridgeWebViewClient.JS_BRIDGE}._handleCall(" +
                "${BridgeWebViewClient.jsString(handlerName)}, ${BridgeWebViewClient.jsString(data)}, ${BridgeWebViewClient.jsString(callId)})"
        )
    }
}
