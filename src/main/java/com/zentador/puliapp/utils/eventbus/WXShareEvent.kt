package com.zentador.puliapp.utils.eventbus

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * 微信分享结果
 */
@Parcelize
data class WXShareEvent(@SerializedName("result") val result: Boolean) : Parcelable
