// Stand-in for com.tencent.tauth.UiError (QQ open SDK): why a QQ request failed.
package com.tencent.tauth

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?) {
    override fun toString() = "UiError(errorCode=$errorCode, errorMessage=$errorMessage, errorDetail=$errorDetail)"
}
