/*
 * Holds an access and refresh token pair with their expiry values as Longs.
 */
package com.zentador.puliapp.api.bean

data class SmsLoginBean(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpire: Long,
    val refreshTokenExpire: Long
)
