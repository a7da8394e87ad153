// Stand-in for com.github.lzyzsd.jsbridge.CallBackFunction (JsBridge library): the answer path of one bridge call.
package com.github.lzyzsd.jsbridge

/** Receives the answer of one bridge call (native to page, or page to native). */
fun interface CallBackFunction {
    fun onCallBack(data: String?)
}
