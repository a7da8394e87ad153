/*
 * Wraps the one-key phone-number login SDK in a lazily created singleton reached through instance,
 * whose creation is synchronized across threads.
 */
package com.zentador.puliapp.utils.one_key_login

import android.content.Context
import android.util.Log

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener

class OneKeyLoginManager private constructor() {

    private val TAG = "OneKeyLoginManager"

    fun getPhoneNumberAuthHelper(context: Context) {
        // The helper returned by getInstance is not kept, and both callbacks only log the raw
        // result string.
        PhoneNumberAuthHelper.getInstance(context, object : TokenResultListener {
            override fun onTokenSuccess(p0: String?) {
                Log.i(TAG, "=====$p0")
            }

            override fun onTokenFailed(p0: String?) {
                Log.i(TAG, "=====$p0")
            }
        })
    }

    companion object {

        val instance: OneKeyLoginManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            OneKeyLoginManager()
        }
    }

}
