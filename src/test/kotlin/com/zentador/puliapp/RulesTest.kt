package com.zentador.puliapp

import com.zentador.puliapp.api.RSAUtils
import com.zentador.puliapp.utils.eventbus.CommonEvent
import com.zentador.puliapp.utils.eventbus.EventBus
import com.zentador.puliapp.utils.eventbus.EventType
import com.zentador.puliapp.utils.eventbus.UI
import com.zentador.puliapp.utils.eventbus.WXShareEvent
import com.zentador.puliapp.utils.getSignMap
import com.zentador.puliapp.utils.toLunar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import puliserver.ApiServer

/** The rules the jobs rest on: request signing, the lunar date, event delivery. */
class RulesTest : AppTest() {
    /** getSignMap signs the params sorted by key, then the nonce, with the app's key; the server's public half verifies it. */
    @Test
    fun signatureVerifiesOverSortedParamsAndNonce() {
        val headers = mapOf("phoneNo" to "13900139000", "code" to "1").getSignMap()
        val nonce = headers.getValue("nonce")
        assertTrue(RSAUtils.checkSign("code=1&phoneNo=13900139000&nonce=$nonce", headers["sign"], ApiServer.PUBLIC_KEY))
        assertFalse(RSAUtils.checkSign("phoneNo=13900139000&code=1&nonce=$nonce", headers["sign"], ApiServer.PUBLIC_KEY))
        val none = getSignMap()
        assertTrue(RSAUtils.checkSign("nonce=${none["nonce"]}", none["sign"], ApiServer.PUBLIC_KEY))
        assertFalse(none["nonce"] == nonce)
    }

    /** The widgets' lunar date: a new-year day, a leap month, the last day of a lunar year, the table's first day. */
    @Test
    fun lunarMonthAndDay() {
        assertEquals("正月初一", "2026-02-17".toLunar())
        assertEquals("闰二月初一", "2023-03-22".toLunar())
        assertEquals("腊月廿九", "2025-01-28".toLunar())
        assertEquals("正月初一", "2025-01-29".toLunar())
        assertEquals("正月初一", "1900-01-31".toLunar())
    }

    /** post reaches the subscribers of the event's class only; a sticky event also reaches later subscribers; unregister stops delivery. */
    @Test
    fun eventBusDelivery() {
        val got = mutableListOf<Any>()
        EventBus.register("a", UI, CommonEvent::class.java, { got.add(it) })
        EventBus.register("b", UI, WXShareEvent::class.java, { got.add(it) })
        EventBus.post(CommonEvent(EventType.CloseAccount))
        waitFor { got.isNotEmpty() }
        assertEquals(listOf<Any>(CommonEvent(EventType.CloseAccount)), got)

        EventBus.postSticky(WXShareEvent(true))
        EventBus.registerSticky("c", UI, WXShareEvent::class.java, { got.add(it) })
        waitFor { got.size == 3 }
        assertEquals(listOf(WXShareEvent(true), WXShareEvent(true)), got.drop(1))

        EventBus.unregister("a")
        EventBus.post(CommonEvent(EventType.FINISH_MAIN_ACTIVITY))
        EventBus.post(WXShareEvent(false))
        waitFor { got.size >= 5 }
        assertEquals(listOf(WXShareEvent(false), WXShareEvent(false)), got.drop(3))
    }
}
