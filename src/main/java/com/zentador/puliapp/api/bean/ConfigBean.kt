/*
 * Holds the app's configuration values in one immutable data class. Only appHomeUrl and
 * privacyPolicyUrl may be null.
 */
package com.zentador.puliapp.api.bean

/**
 * The generated equals, hashCode and copy cover all fifteen fields.
 */
data class ConfigBean(
    val startupPage: String,
    val guidePage: String,
    val androidVersion: String,
    val androidFile: String,
    val buhhdaDesc: String,
    val wordsShareTitle: String,
    val wordsShareIcon: String,
    val wordsShareDesc: String,
    val appShareTitle: String,
    val appShareIcon: String,
    val appShareDesc: String,
    val appHomeUrl: String?,
    val forceUpdateApp: Int,
    val userAgreementUrl: String,
    val privacyPolicyUrl: String?
)
