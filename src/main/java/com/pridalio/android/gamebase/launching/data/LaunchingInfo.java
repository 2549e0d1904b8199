package com.pridalio.android.gamebase.launching.data;

import org.json.JSONObject;

/**
 * The launching answer of the game server: customer-service and terms settings, the language the
 * server chose for the device, and the app keys of the IAP and push services.
 */
public class LaunchingInfo {
    private final JSONObject json;

    public LaunchingInfo(JSONObject json) {
        this.json = json;
    }

    /**
     * With null as the fallback, a missing key gives null, not empty text.
     */
    public String getCsType() { return json.optString("csType", null); }
    public String getCsUrl() { return json.optString("csUrl", null); }
    public String getTermsUrl() { return json.optString("termsUrl", null); }
    /**
     * A missing key gives false, so terms are not shown.
     */
    public boolean getShowTermsFlag() { return json.optBoolean("showTermsFlag", false); }
    public String getDeviceLanguageCodeFromLaunching() { return json.optString("deviceLanguageCode", null); }
    public String getIapAppKey() { return json.optString("iapAppKey", null); }
    public String getPushAppKey() { return json.optString("pushAppKey", null); }

    @Override
    public String toString() {
        // The text is the whole server answer with every key.
        return json.toString();
    }
}
