package com.zentador.puliapp.utils.eventbus

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * 有的通用型事件，如登录成功之类，只发type即可
 */
@Parcelize
data class CommonEvent(@SerializedName("type") val type: EventType) : Parcelable
