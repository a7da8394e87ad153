/*
 * Sets up the full-screen portrait style for the one-key phone login page on the shared
 * PhoneNumberAuthHelper. configAuthPage first registers a click listener that reacts to event
 * codes the SDK reports from the page, then clears any registered XML and custom views, works out
 * an orientation, and applies one AuthUIConfig. The same orientation value goes to both
 * updateScreenSize and the builder, so the sizing and the page's orientation agree.
 */
package com.zentador.puliapp.screen.one_key_login

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.zentador.puliapp.R
import com.zentador.puliapp.core.appConfig

import org.json.JSONException
import org.json.JSONObject

class FullPortConfig(activity: Activity, authHelper: PhoneNumberAuthHelper) : BaseUIConfig(activity, authHelper) {
    /**
     * Log tag for every message the click listener writes.
     */
    private val TAG = "全屏竖屏样式"
    override fun configAuthPage() {
        // The SDK calls this with an event code and an optional JSON payload for each tracked
        // click on the auth page.
        mAuthHelper.setUIClickListener { code, context, json ->
            var jsonObj: JSONObject? = null
            try {
                // An empty payload gives null, and malformed JSON gives an empty object, so the
                // optBoolean and optString calls below see false and "" instead of throwing.
                jsonObj = if (TextUtils.isEmpty(json)) null else JSONObject(json)
            } catch (e: JSONException) {
                jsonObj = JSONObject()
            }
            // A null code is ignored, and codes not listed in the when below are received but do
            // nothing.
            if (code == null) {
                return@setUIClickListener
            }
            when (code) {
                "700000" -> {
                    Log.e(TAG, "点击了授权页默认返回按钮")
                    // Both this code and the next one close the login page, so they end the same
                    // way.
                    mAuthHelper.quitLoginPage()
                }
                "700001" -> {
                    Log.e(TAG, "点击了授权页默认切换其他登录方式")
                    mAuthHelper.quitLoginPage()
                }
                "700002" -> {
                    // optBoolean gives false when "isChecked" is absent, so a payload without it
                    // shows the toast and the page stays open.
                    if (!jsonObj!!.optBoolean("isChecked")) {
                        Toast.makeText(mContext, R.string.custom_toast, Toast.LENGTH_SHORT).show()
                    } else {
                        mAuthHelper.quitLoginPage()
                    }
                }
                "700003" -> {
                    Log.e(TAG, "checkbox状态变为" + jsonObj!!.optBoolean("isChecked"))
                }
                "700004" -> {
                    Log.e(TAG, "点击协议，name: " + jsonObj!!.optString("name") + ", url: " + jsonObj.optString("url"))
                }
            }
        }
        // These views are removed before the new config is set, so views registered by an earlier
        // config do not carry over onto this page.
        mAuthHelper.removeAuthRegisterXmlConfig()
        mAuthHelper.removeAuthRegisterViewConfig()
        // Only API 26 exactly gets SCREEN_ORIENTATION_BEHIND. For example, SDK 26 gives BEHIND,
        // while SDK 25 or 28 gives SENSOR_PORTRAIT.
        val orientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_BEHIND else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        updateScreenSize(orientation)
        // The two app privacy URLs come from appConfig, so they are null when appConfig is null.
        // The vendor prefix and suffix wrap the vendor's own agreement name in 《 》.
        mAuthHelper.setAuthUIConfig(AuthUIConfig.Builder()
                .setAppPrivacyOne(mActivity.getString(R.string.text_user_agreement), appConfig?.userAgreementUrl)
                .setAppPrivacyTwo(mActivity.getString(R.string.text_privacy_agreement), appConfig?.privacyPolicyUrl)
                .setAppPrivacyColor(-0x777778, Color.parseColor("#1F6EE3"))
                .setLogBtnToastHidden(true)
                .setLightColor(true)
                .setWebNavTextSizeDp(20)
                .setLogBtnBackgroundDrawable(mActivity.getDrawable(R.drawable.shape_btn_yellow_7))
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(mActivity.getColor(R.color.textColorWhitePrimary))
                .setLogBtnTextSizeDp(16)
                .setNumberColor(mActivity.getColor(R.color.textColorPrimary))
                .setNumberSizeDp(27)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setProtocolShakePath("protocol_shake")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setPageBackgroundPath("ic_bg_one_key_login1")
                .setNavHidden(true)
                .setStatusBarColor(Color.parseColor("#F9EEDE"))
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setLogoHidden(true)
                .setLogBtnBackgroundPath("login_btn_bg")
                .setSwitchAccText(mActivity.getString(R.string.switch_msg))
                .setSwitchAccTextColor(mActivity.getColor(R.color.textColorYellow_2))
                .setUncheckedImgDrawable(mActivity.getDrawable(R.drawable.ic_cb_unselect)) // 未选中
                .setCheckedImgDrawable(mActivity.getDrawable(R.drawable.ic_cb_select)) // 选中
                .setScreenOrientation(orientation)
                .setWebViewStatusBarColor(mActivity.getColor(R.color.backgroundColorWhite))
                .setWebNavColor(mActivity.getColor(R.color.backgroundColorWhite))
                .create())
    }
}
