// Stand-in for com.mobile.auth.gatewayauth.model.TokenRet (Aliyun one-key phone sign-in SDK):
// the parsed JSON answer of PhoneNumberAuthHelper.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
    private final String code;
    private final String token;

    public TokenRet(String code, String token) {
        this.code = code;
        this.token = token;
    }

    public String getCode() {
        return code;
    }

    /** The login token, null when the answer carries none. */
    public String getToken() {
        return token;
    }

    /** Reads code and token from an answer; IllegalArgumentException when it is no JSON object. */
    public static TokenRet fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return new TokenRet(obj.optString("code"), obj.has("token") ? obj.getString("token") : null);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a token answer: " + json, e);
        }
    }
}
