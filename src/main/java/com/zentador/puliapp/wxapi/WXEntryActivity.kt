/*
 * Receives WeChat SDK callbacks and turns them into app events. onCreate hands the launching
 * intent to the lazily built api, which calls back into onReq or onResp. onResp picks a branch by
 * command type (login, share or mini program launch) and posts the outcome on EventBus. Each
 * branch finishes the activity, so it stays open only while a callback is handled.
 */
package com.zentador.puliapp.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import com.zentador.puliapp.core.APP_ID
import com.zentador.puliapp.utils.eventbus.EventBus
import com.zentador.puliapp.utils.eventbus.WXLoginEvent
import com.zentador.puliapp.utils.eventbus.WXMiniProgramEvent
import com.zentador.puliapp.utils.eventbus.WXShareEvent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    val api: IWXAPI by lazy {
        // Being lazy, the api is first built in onCreate, and the app is registered with APP_ID
        // before any intent is handled.
        WXAPIFactory.createWXAPI(this@WXEntryActivity, APP_ID, false).also {
            it.registerApp(APP_ID)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("wx_login", "==========onCreate")
        try {
            // handleIntent dispatches to this activity's onReq or onResp; exceptions it throws are
            // only printed.
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        Log.i("wx_login", "req:openId:${req?.openId}")
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        resp?.run {
            // result is only logged at the end; it keeps this default unless the code is cancel or
            // denied, or a success branch replaces it.
            var result = "未知错误"
            when (errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> result = "操作取消"
                BaseResp.ErrCode.ERR_AUTH_DENIED -> result = "请求被拒绝"
            }

            // Any other command type finishes at once.
            when (type) {
                ConstantsAPI.COMMAND_SENDAUTH -> { //登录
                    if (errCode == BaseResp.ErrCode.ERR_OK) {
                        // 用户换取access_token的code，仅在ErrCode为0时有效
                        val code = (resp as SendAuth.Resp).code
                        Log.i("wx_login", "code:$code")
                        EventBus.post(WXLoginEvent(code))
                        result = "登录成功"
                    }
                    finish()
                }
                ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> { //分享
                    if (errCode == BaseResp.ErrCode.ERR_OK) {
                        EventBus.post(WXShareEvent(true))
                        result = "分享成功"
                    } else {
                        // Any code other than ERR_OK, including user cancel, posts false.
                        EventBus.post(WXShareEvent(false))
                    }
                    finish()
                }
                ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {  //微信小程序回调
                    if (errCode == BaseResp.ErrCode.ERR_OK) {
                        val resp = resp as WXLaunchMiniProgram.Resp
                        //拿到了微信返回的extMsg
                        val extMsg = resp.extMsg
                        Log.i("wx===MiniProInfo", "resp:" + Gson().toJson(extMsg))
                        extMsg?.let {
                            val json = JSONObject(it)
                            // optString gives an empty string when orderNo is absent; for example,
                            // extMsg {"orderNo":"A1"} posts "A1".
                            val orderNo = json.optString("orderNo")
                            EventBus.post(WXMiniProgramEvent(orderNo))
                        }
                    } else {
                        // On failure an empty orderNo is posted, the same value a missing key
                        // yields.
                        EventBus.post(WXMiniProgramEvent(""))
                    }
                    finish()
                }
                else -> finish()
            }
            Log.i("wx_login", "result:$result")
        }
    }
}
