package com.zentador.puliapp.utils

import com.zentador.puliapp.api.RSAUtils
import java.util.UUID

/**
 * The signed headers of an API call: a fresh random nonce and the RSA signature of the params
 * sorted by key followed by that nonce (see RSAUtils.signAPi). Pass the same params the call sends.
 */
fun getSignMap(params: Map<String, String> = emptyMap()): Map<String, String> {
    val nonce = UUID.randomUUID().toString().replace("-", "")
    return mapOf(
        "nonce" to nonce,
        "sign" to (RSAUtils.signAPi(params, nonce) ?: "")
    )
}

/**
 * getSignMap for these params; the JVM name keeps it apart from getSignMap(params).
 */
@JvmName("getSignMapOf")
fun Map<String, String>.getSignMap(): Map<String, String> = getSignMap(this)
