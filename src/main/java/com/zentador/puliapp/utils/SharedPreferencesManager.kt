/*
 * A single shared object keeps one SharedPreferences and exposes typed properties that read and
 * write fixed keys: login tokens and their expiry times, the user id, welcome and privacy flags,
 * the widget type, and three widget payloads stored as Gson JSON. initContext must run before any
 * property is used, because the lateinit preferences field throws if read before it is set. Each
 * setter runs its own edit block, so loginSuccess and logout apply their fields one after another
 * rather than as a single transaction.
 */
package com.zentador.puliapp.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.zentador.puliapp.api.bean.AppWidgetBean
import com.zentador.puliapp.api.bean.SmsLoginBean

class SharedPreferencesManager private constructor() {

    private lateinit var preferences: SharedPreferences


    fun initContext(context: Context) {
        preferences = PreferenceUtils.sharedPrefs(context)
    }

    companion object {

        const val SHOULD_SHOW_WELCOME_SCREEN = "should_show_welcome_screen"
        const val APP_WIDGET_TYPE = "app_widget_type"
        const val ACCESS_TOKEN = "ACCESS_TOKEN"
        const val USER_ID = "user_id"
        const val SMALL_WIDGET_DATE = "small_widget_date"
        const val MIDDLE_WIDGET_DATE = "middle_widget_date"
        const val BIG_WIDGET_DATE = "big_widget_date"
        const val REFRESH_TOKEN = "REFRESH_TOKEN"

        /***
         * accessToken过期时间
         */
        const val ACCESS_TOKEN_EXPIRE = "access_token_expire"

        /***
         * RefreshToken过期时间
         */
        const val REFRESH_TOKEN_EXPIRE = "refresh_token_expire"
        const val IS_SHOW_INIT_PRIVACY = "is_show_init_privacy"
        /**
         * The first access builds the instance under a lock, so all threads get the same object,
         * which still needs initContext before use.
         */
        val instance: SharedPreferencesManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SharedPreferencesManager()
        }
    }

    /**
     * An unwritten key reads as true, so the welcome screen is shown until the flag is stored as
     * false.
     */
    val shouldShowWelcomeScreen: Boolean
        get() = preferences.getBoolean(SHOULD_SHOW_WELCOME_SCREEN, true)

    fun setShouldShowWelcomeScreen(value: Boolean) {
        preferences.edit {
            putBoolean(SHOULD_SHOW_WELCOME_SCREEN, value)
        }
    }

    /**
     * Falls back to 1 when no widget type has been stored.
     */
    var appWidgetType: Int
        get() = preferences.getInt(APP_WIDGET_TYPE, 1)
        set(value) = preferences.edit {
            putInt(APP_WIDGET_TYPE, value)
        }

    /**
     * The nullable getString result is folded to "", so an empty string means no token; logout
     * writes "" back.
     */
    var accessToken: String
        get() = preferences.getString(ACCESS_TOKEN, "") ?: ""
        set(value) = preferences.edit { putString(ACCESS_TOKEN, value) }

    var userId: String
        get() {
            return preferences.getString(USER_ID, "") ?: ""
        }
        set(value) = preferences.edit {
            putString(USER_ID, value)
        }

    /**
     * A blank stored value, including the "" default for an unwritten key, reads as null. Setting
     * null stores the text "null", which Gson parses back to null.
     */
    var smallWidgetData: AppWidgetBean?
        get() = preferences.getString(SMALL_WIDGET_DATE, "").let {
            if (it?.isBlank() == true) null else Gson().fromJson(it, AppWidgetBean::class.java)
        }
        set(value) = preferences.edit {
            putString(SMALL_WIDGET_DATE, Gson().toJson(value))
        }

    /**
     * Same JSON round trip as smallWidgetData, kept under its own key.
     */
    var middleWidgetData: AppWidgetBean?
        get() = preferences.getString(MIDDLE_WIDGET_DATE, "").let {
            if (it?.isBlank() == true) null else Gson().fromJson(it, AppWidgetBean::class.java)
        }
        set(value) = preferences.edit {
            putString(MIDDLE_WIDGET_DATE, Gson().toJson(value))
        }

    /**
     * Same JSON round trip as smallWidgetData, kept under its own key.
     */
    var bigWidgetData: AppWidgetBean?
        get() = preferences.getString(BIG_WIDGET_DATE, "").let {
            if (it?.isBlank() == true) null else Gson().fromJson(it, AppWidgetBean::class.java)
        }
        set(value) = preferences.edit {
            putString(BIG_WIDGET_DATE, Gson().toJson(value))
        }

    var refreshToken: String
        get() = preferences.getString(REFRESH_TOKEN, "") ?: ""
        set(value) = preferences.edit { putString(REFRESH_TOKEN, value) }

    /**
     * Reads 0 when unset, the same value logout writes.
     */
    var accessTokenExpire: Long
        get() = preferences.getLong(ACCESS_TOKEN_EXPIRE, 0)
        set(value) = preferences.edit {
            putLong(
                ACCESS_TOKEN_EXPIRE, value
            )
        }
    var refreshTokenExpire: Long
        get() = preferences.getLong(REFRESH_TOKEN_EXPIRE, 0)
        set(value) = preferences.edit {
            putLong(
                REFRESH_TOKEN_EXPIRE, value
            )
        }

    //测试代码
    var testCount: Int
        get() = preferences.getInt("test_count", 0)
        set(value) = preferences.edit {
            putInt("test_count", value)
        }

    /**
     * Defaults to false until the flag is stored.
     */
    var isShowInitPrivacy: Boolean
        get() = preferences.getBoolean(IS_SHOW_INIT_PRIVACY, false)
        set(value) = preferences.edit { putBoolean(IS_SHOW_INIT_PRIVACY, value) }


    //登录后保存相关数据
    fun loginSuccess(data: SmsLoginBean) {
        // Only the token fields are written here; userId is left as it was.
        refreshToken = data.refreshToken
        accessToken = data.accessToken
        accessTokenExpire = data.accessTokenExpire
        refreshTokenExpire = data.refreshTokenExpire
    }

    /**
     * Resets every field loginSuccess writes, plus userId; flags and widget data stay as they are.
     */
    fun logout() {
        refreshToken = ""
        accessToken = ""
        accessTokenExpire = 0
        refreshTokenExpire = 0

        //修改用户登录状态
        userId = ""
    }
}
