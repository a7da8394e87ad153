/*
 * Opens the released WeChat mini program at its payment page, with the order number as a query
 * parameter; if WeChat is not installed it shows a short toast and sends nothing.
 */
package com.zentador.puliapp.utils.pay

import android.content.Context
import android.widget.Toast

import com.zentador.puliapp.core.APP_ID
import com.zentador.puliapp.core.MINI_APP_ID
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 跳转小程序
 */
fun launchMiniProgramPay(context: Context, orderNo: String) {
    val api = WXAPIFactory.createWXAPI(context, APP_ID)
    if (!api.isWXAppInstalled) {
        Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show()
        return
    }
    val req = WXLaunchMiniProgram.Req().apply {
        userName = MINI_APP_ID  // 小程序原始 ID
        // With orderNo "A1" the path becomes /pages/miniPay/miniPay?orderNo=A1; the value is
        // inserted without URL encoding.
        path =
            "/pages/miniPay/miniPay?orderNo=$orderNo"  // 拉起小程序页面的可带参路径
        miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
    }
    api.sendReq(req)

}
