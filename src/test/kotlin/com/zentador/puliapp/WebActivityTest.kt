package com.zentador.puliapp

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.zentador.puliapp.api.RSAUtils
import com.zentador.puliapp.core.BASES_DOMAIN
import com.zentador.puliapp.screen.login.CodeLoginActivity
import com.zentador.puliapp.screen.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import puliserver.ApiServer

class WebActivityTest : AppTest() {
    private val url = "$BASES_DOMAIN/files/agreement.html"

    /** Opens WebActivity as the login screen's agreement link does (WebActivity.launch). */
    private fun startWeb(): WebActivity {
        WebActivity.launch(Robolectric.buildActivity(CodeLoginActivity::class.java).get(), url, "用户协议")
        return Robolectric.buildActivity(WebActivity::class.java, nextStarted()).setup().get()
    }

    /** WebActivity shows params_title, loads params_url, opens a non-http link with ACTION_VIEW (none with no app for it); ivBack finishes. */
    @Test
    fun showsPage() {
        val web = startWeb()
        assertEquals("用户协议", web.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(url, shadowOf(web.webView).lastLoadedUrl)
        assertTrue(web.webView.navigate("weixin://wap/pay?x=1"))
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to "weixin://wap/pay?x=1", view.action to view.dataString)
        shadowOf(app).checkActivities(true)
        assertTrue(web.webView.navigate("weixin://wap/pay?x=2"))
        web.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(web.isFinishing)
    }

    /** WebActivity's bridge: getSign answers a signature the public key verifies, to the app's own pages only; jumpLogin opens the login screen and finishes. */
    @Test
    fun bridge() {
        val web = startWeb()
        web.webView.callFromPage("getSign", """{"signContent":"b=2&nonce=n2"}""")
        val call = web.webView.lastPageCall()
        assertEquals("cb", call.getString(0))
        assertTrue(RSAUtils.checkSign("b=2&nonce=n2", call.getString(1), ApiServer.PUBLIC_KEY))
        web.webView.loadUrl("https://other.example/page.html")
        web.webView.callFromPage("getSign", """{"signContent":"b=2&nonce=n2"}""")
        assertEquals("", web.webView.lastPageCall().getString(1))
        web.webView.callFromPage("jumpLogin")
        assertEquals(CodeLoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(web.isFinishing)
    }
}
