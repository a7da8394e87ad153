package com.zentador.puliapp.utils.eventbus

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * 微信小程序支付返回，orderNo 为空表示跳转失败
 */
@Parcelize
data class WXMiniProgramEvent(@SerializedName("orderNo") val orderNo: String) : Parcelable
