package com.zentador.puliapp.api.bean

/**
 * Every API answer: code 200 means success, any other code comes with a msg saying why; data may be
 * null, always on failure.
 */
data class BaseResponse<T>(
    val code: Int,
    val msg: String,
    val data: T?
) {
    fun isSuccess() = code == 200
}
