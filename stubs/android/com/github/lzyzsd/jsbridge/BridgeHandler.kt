// Stand-in for com.github.lzyzsd.jsbridge.BridgeHandler (JsBridge library): a native handler the page calls by name.
package com.github.lzyzsd.jsbridge

/** Handles one call from the page: [data] as the page sent it, [function] answers the page (null when the page wants no answer). */
fun interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction?)
}
