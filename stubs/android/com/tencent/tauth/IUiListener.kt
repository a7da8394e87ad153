// Stand-in for com.tencent.tauth.IUiListener (QQ open SDK): receives the outcome of a QQ request.
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(uiError: UiError?)
    fun onCancel()
    fun onWarning(p0: Int)
}
