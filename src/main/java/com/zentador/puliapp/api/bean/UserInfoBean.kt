/*
 * Holds a user profile where id is required and every other field may be null.
 */
package com.zentador.puliapp.api.bean

data class UserInfoBean(
    val id: String,
    val avatar: String?,
    val nickName: String?,
    val sex: String?,
    val birthday: String?,
    val phone: String?,
    val sign: String?,
    val realName: String?
)
