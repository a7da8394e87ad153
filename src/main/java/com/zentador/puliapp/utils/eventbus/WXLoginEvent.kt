package com.zentador.puliapp.utils.eventbus

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * 微信登录授权成功，code 用于换取登录
 */
@Parcelize
data class WXLoginEvent(@SerializedName("code") val code: String) : Parcelable
