package com.zentador.puliapp.utils.eventbus

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * 新版本更新
 */
@Parcelize
data class AppUpdateProgressEvent(@SerializedName("progress") val progress: Int) : Parcelable
