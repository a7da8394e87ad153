/*
 * Declares the server endpoints as suspend Retrofit calls, all of them POST, each taking a header
 * map from the caller that is added to the request. Methods marked FormUrlEncoded send their Field
 * values as a form body, and the rest send no body. Most return a BaseResponse wrapping a bean,
 * while getPrivacyPolicy, getUserAgreement and sendSms declare no return value, so callers receive
 * nothing from the body. Paths are relative and resolve against the base URL set in ApiManager.
 */
package com.zentador.puliapp.api

import com.zentador.puliapp.api.bean.AliYunPhoneInfoBean
import com.zentador.puliapp.api.bean.AppWidgetContentBean
import com.zentador.puliapp.api.bean.BaseResponse
import com.zentador.puliapp.api.bean.ConfigBean
import com.zentador.puliapp.api.bean.SmsLoginBean
import com.zentador.puliapp.api.bean.UserInfoBean
import com.zentador.puliapp.api.bean.WeChatInfoBean
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface ApiService {

    @POST("appConfig/getPrivacyPolicy")
    suspend fun getPrivacyPolicy(@HeaderMap header: Map<String, String>)

    @POST("appConfig/getUserAgreement")
    suspend fun getUserAgreement(@HeaderMap header: Map<String, String>)

    @POST("appConfig/getConfig")
    suspend fun getConfig(@HeaderMap header: Map<String, String>): BaseResponse<ConfigBean>

    @POST("oauth/getAliYunPhoneInfo")
    suspend fun getAliYunPhoneInfo(@HeaderMap header: Map<String, String>): BaseResponse<AliYunPhoneInfoBean>

    /**
     * FormUrlEncoded is needed here because Retrofit accepts Field parameters only on form-encoded
     * methods, so phoneNo travels in the body, not the URL.
     */
    @FormUrlEncoded
    @POST("oauth/sendSms")
    suspend fun sendSms(@HeaderMap header: Map<String, String>, @Field("phoneNo") phoneNo: String)

    @FormUrlEncoded
    @POST("oauth/smsLogin")
    suspend fun smsLogin(
        @HeaderMap header: Map<String, String>,
        @Field("phoneNo") phoneNo: String,
        @Field("smsCode") smsCode: String,
    ): BaseResponse<SmsLoginBean>

    @POST("oauth/getWeChatInfo")
    suspend fun getWeChatInfo(@HeaderMap header: Map<String, String>): BaseResponse<WeChatInfoBean>

    @FormUrlEncoded
    @POST("oauth/wechatLogin")
    suspend fun wechatLogin(
        @HeaderMap header: Map<String, String>,
        @Field("code") code: String,
    ): BaseResponse<SmsLoginBean>

    @FormUrlEncoded
    @POST("oauth/localPhoneLoginByAliYun")
    suspend fun localPhoneLoginByAliYun(
        @HeaderMap header: Map<String, String>,
        @Field("loginToken") loginToken: String,
    ): BaseResponse<SmsLoginBean>

    /**
     * Sends both the refresh token and the current access token as form fields, and gets back the
     * same SmsLoginBean shape that the login endpoints return.
     */
    @FormUrlEncoded
    @POST("oauth/refreshToken")
    suspend fun refreshToken(
        @HeaderMap header: Map<String, String>,
        @Field("refreshToken") refreshToken: String,
        @Field("accessToken") accessToken: String,
    ): BaseResponse<SmsLoginBean>

    @FormUrlEncoded
    @POST("oauth/loginOut")
    suspend fun loginOut(
        @HeaderMap header: Map<String, String>,
        @Field("accessToken") accessToken: String,
        @Field("refreshToken") refreshToken: String,
    ): BaseResponse<Boolean>

    /**
     * The access token goes in the form body as well as in any Authorization header that
     * ApiRequestInterceptor adds.
     */
    @FormUrlEncoded
    @POST("buddha/user/queryBuddhaUserInfo")
    suspend fun queryBuddhaUserInfo(
        @HeaderMap header: Map<String, String>,
        @Field("accessToken") accessToken: String,
    ): BaseResponse<UserInfoBean>

    @FormUrlEncoded
    @POST("home/queryPushWordsByNow")
    suspend fun queryPushWordsByNow(
        @HeaderMap header: Map<String, String>,
        @Field("accessToken") accessToken: String,
        @Field("refreshToken") refreshToken: String,
    ): BaseResponse<AppWidgetContentBean>

    @FormUrlEncoded
    @POST("buddha/user/closeAccount")
    suspend fun closeAccount(
        @HeaderMap header: Map<String, String>,
        @Field("accessToken") accessToken: String,
        @Field("refreshToken") refreshToken: String,
    ): BaseResponse<Boolean>

    /**
     * Sends a notification message for the given user with four form fields, and its result data
     * is typed only as Any.
     */
    @FormUrlEncoded
    @POST("buddha/widgets/appPushNotifyMsg")
    suspend fun appPushNotifyMsg(
        @HeaderMap header: Map<String, String>,
        @Field("userId") userId: String,
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("redirectUrl") redirectUrl: String,
    ): BaseResponse<Any>

}
