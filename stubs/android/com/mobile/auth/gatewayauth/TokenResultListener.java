// Stand-in for com.mobile.auth.gatewayauth.TokenResultListener (Aliyun one-key phone sign-in SDK):
// receives the SDK's JSON answers.
package com.mobile.auth.gatewayauth;

/** Receives a JSON answer {"code":..., "msg":..., "token":...}: successes and failures apart. */
public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
