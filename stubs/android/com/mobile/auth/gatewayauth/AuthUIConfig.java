// Stand-in for com.mobile.auth.gatewayauth.AuthUIConfig (Aliyun one-key phone sign-in SDK): the look of
// the authorization page. This stand-in shows no page; the config keeps what the Builder was given.
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthUIConfig {
    /** The settings by setter name (without "set"); two-value setters keep an Object[]. */
    final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) { return put("AppPrivacyOne", new Object[]{name, url}); }
        public Builder setAppPrivacyTwo(String name, String url) { return put("AppPrivacyTwo", new Object[]{name, url}); }
        public Builder setAppPrivacyColor(int baseColor, int linkColor) { return put("AppPrivacyColor", new Object[]{baseColor, linkColor}); }
        public Builder setLogBtnToastHidden(boolean hidden) { return put("LogBtnToastHidden", hidden); }
        public Builder setLightColor(boolean light) { return put("LightColor", light); }
        public Builder setWebNavTextSizeDp(int size) { return put("WebNavTextSizeDp", size); }
        public Builder setLogBtnBackgroundDrawable(Drawable drawable) { return put("LogBtnBackgroundDrawable", drawable); }
        public Builder setLogBtnText(String text) { return put("LogBtnText", text); }
        public Builder setLogBtnTextColor(int color) { return put("LogBtnTextColor", color); }
        public Builder setLogBtnTextSizeDp(int size) { return put("LogBtnTextSizeDp", size); }
        public Builder setNumberColor(int color) { return put("NumberColor", color); }
        public Builder setNumberSizeDp(int size) { return put("NumberSizeDp", size); }
        public Builder setAuthPageActIn(String enterAnim, String exitAnim) { return put("AuthPageActIn", new Object[]{enterAnim, exitAnim}); }
        public Builder setAuthPageActOut(String enterAnim, String exitAnim) { return put("AuthPageActOut", new Object[]{enterAnim, exitAnim}); }
        public Builder setProtocolShakePath(String path) { return put("ProtocolShakePath", path); }
        public Builder setVendorPrivacyPrefix(String prefix) { return put("VendorPrivacyPrefix", prefix); }
        public Builder setVendorPrivacySuffix(String suffix) { return put("VendorPrivacySuffix", suffix); }
        public Builder setPageBackgroundPath(String path) { return put("PageBackgroundPath", path); }
        public Builder setNavHidden(boolean hidden) { return put("NavHidden", hidden); }
        public Builder setStatusBarColor(int color) { return put("StatusBarColor", color); }
        public Builder setStatusBarUIFlag(int flag) { return put("StatusBarUIFlag", flag); }
        public Builder setLogoHidden(boolean hidden) { return put("LogoHidden", hidden); }
        public Builder setLogBtnBackgroundPath(String path) { return put("LogBtnBackgroundPath", path); }
        public Builder setSwitchAccText(String text) { return put("SwitchAccText", text); }
        public Builder setSwitchAccTextColor(int color) { return put("SwitchAccTextColor", color); }
        public Builder setUncheckedImgDrawable(Drawable drawable) { return put("UncheckedImgDrawable", drawable); }
        public Builder setCheckedImgDrawable(Drawable drawable) { return put("CheckedImgDrawable", drawable); }
        public Builder setScreenOrientation(int orientation) { return put("ScreenOrientation", orientation); }
        public Builder setWebViewStatusBarColor(int color) { return put("WebViewStatusBarColor", color); }
        public Builder setWebNavColor(int color) { return put("WebNavColor", color); }

        public AuthUIConfig create() {
            return new AuthUIConfig(values);
        }
    }
}
