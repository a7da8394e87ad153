// Stand-in for com.mobile.auth.gatewayauth.PhoneNumberAuthHelper (Aliyun one-key phone sign-in SDK).
// The carrier gateway is not here: the local number is the line number TelephonyManager reports, and
// the login token is "onekey:<that number>", which the API server stand-in turns back into the phone.
// Answers are JSON {"code", "msg"[, "token"]}, posted on the main looper like SDK callbacks.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 2;
    /** checkEnvAvailable: the device can sign in with its number. */
    public static final String CODE_ENV_AVAILABLE = "600024";
    /** getLoginToken: the answer carries a token. */
    public static final String CODE_GET_TOKEN_SUCCESS = "600000";
    /** The device reports no line number (no SIM, or no permission to read it). */
    public static final String CODE_NO_NUMBER = "600008";

    private static final String TAG = "PhoneNumberAuthHelper";
    private static PhoneNumberAuthHelper instance;

    private final Context context;
    private final Reporter reporter = new Reporter();
    private TokenResultListener checkListener;
    private TokenResultListener authListener;
    private String authSDKInfo;
    private UIClickListener uiClickListener;
    private AuthUIConfig authUIConfig;
    private boolean authPageUseDayLight;
    private boolean loginPageShown;

    private PhoneNumberAuthHelper(Context context) {
        this.context = context;
    }

    /** The helper of this app; [listener] receives checkEnvAvailable's answers. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new PhoneNumberAuthHelper(app);
        instance.checkListener = listener;
        return instance;
    }

    public Reporter getReporter() {
        return reporter;
    }

    /** Keeps the app's SDK secret. */
    public void setAuthSDKInfo(String secret) {
        authSDKInfo = secret;
    }

    /** Answers the getInstance listener: CODE_ENV_AVAILABLE when the device reports a line number, else CODE_NO_NUMBER. */
    public void checkEnvAvailable(int serviceType) {
        if (localNumber(context) != null) {
            post(false, true, answer(CODE_ENV_AVAILABLE, "终端支持认证", null));
        } else {
            post(false, false, answer(CODE_NO_NUMBER, "无法获取本机号码", null));
        }
    }

    /** Answers the auth listener with CODE_GET_TOKEN_SUCCESS and token "onekey:<number>", or a failure. */
    public void getLoginToken(Context context, int timeout) {
        loginPageShown = true;
        String number = localNumber(context);
        if (number != null) {
            post(true, true, answer(CODE_GET_TOKEN_SUCCESS, "获取token成功", "onekey:" + number));
        } else {
            post(true, false, answer(CODE_NO_NUMBER, "无法获取本机号码", null));
        }
    }

    /** The listener for getLoginToken's answers; null stops them. */
    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    public void quitLoginPage() {
        loginPageShown = false;
    }

    public void setUIClickListener(UIClickListener listener) {
        uiClickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        authUIConfig = config;
    }

    /** No custom XML views are registered with this stand-in, so there is none to remove. */
    public void removeAuthRegisterXmlConfig() {
    }

    /** No custom views are registered with this stand-in, so there is none to remove. */
    public void removeAuthRegisterViewConfig() {
    }

    public void setAuthPageUseDayLight(boolean useDayLight) {
        authPageUseDayLight = useDayLight;
    }

    /** The line number as domestic digits ("+86" dropped), or null when there is none or it may not be read. */
    private static String localNumber(Context context) {
        String number;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
        if (number == null) return null;
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 13 && digits.startsWith("86")) digits = digits.substring(2);
        return digits.isEmpty() ? null : digits;
    }

    private static String answer(String code, String msg, String token) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        if (token != null) map.put("token", token);
        return new JSONObject(map).toString();
    }

    /** Posts [result] on the main looper to the auth listener or the getInstance listener of that moment. */
    private void post(boolean toAuthListener, boolean success, String result) {
        if (reporter.loggerEnable) Log.d(TAG, result);
        new Handler(Looper.getMainLooper()).post(() -> {
            TokenResultListener target = toAuthListener ? authListener : checkListener;
            if (target == null) return;
            if (success) target.onTokenSuccess(result);
            else target.onTokenFailed(result);
        });
    }

    /** The SDK's log switch. */
    public static class Reporter {
        private boolean loggerEnable;

        public void setLoggerEnable(boolean enable) {
            loggerEnable = enable;
        }
    }

    /** Receives taps on the authorization page: code, context, JSON details. */
    public interface UIClickListener {
        void onClick(String code, Context context, String jsonString);
    }
}
