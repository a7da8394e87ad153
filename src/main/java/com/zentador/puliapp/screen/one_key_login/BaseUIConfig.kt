package com.zentador.puliapp.screen.one_key_login

import android.app.Activity
import android.content.Context
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

/**
 * Base of the one-key login page styles: holds the activity and the auth helper that
 * configAuthPage sets up.
 */
abstract class BaseUIConfig(activity: Activity, authHelper: PhoneNumberAuthHelper) {

    protected val mActivity: Activity = activity

    protected val mContext: Context = activity.applicationContext

    protected val mAuthHelper: PhoneNumberAuthHelper = authHelper

    /**
     * Sets the activity's requested orientation (an ActivityInfo.SCREEN_ORIENTATION_* value).
     */
    protected fun updateScreenSize(orientation: Int) {
        mActivity.requestedOrientation = orientation
    }

    abstract fun configAuthPage()
}
