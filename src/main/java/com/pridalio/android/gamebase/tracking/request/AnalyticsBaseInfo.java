package com.pridalio.android.gamebase.tracking.request;

/**
 * What every analytics request carries: the app id, app version and server API version from the
 * configuration, and the logged-in user's id, access token and IdP codes (null until login).
 */
public class AnalyticsBaseInfo {
    private final String appId;
    private final String appVersion;
    private final String apiVersion;
    /**
     * The mutable fields stay null until set; the three finals are fixed at construction.
     */
    private String userId;
    private String accessToken;
    private String idPCode;
    private String thirdIdPCode;

    /**
     * The order is appId, appVersion, apiVersion; swapping two of these strings still compiles.
     */
    public AnalyticsBaseInfo(String appId, String appVersion, String apiVersion) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.apiVersion = apiVersion;
    }

    public String getAppId() { return appId; }
    public String getAppVersion() { return appVersion; }
    public String getApiVersion() { return apiVersion; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getIdPCode() { return idPCode; }
    public void setIdPCode(String idPCode) { this.idPCode = idPCode; }
    public String getThirdIdPCode() { return thirdIdPCode; }
    public void setThirdIdPCode(String thirdIdPCode) { this.thirdIdPCode = thirdIdPCode; }
}
