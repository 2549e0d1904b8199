/*
 * Supplies the shared base and the payload builders for the gateway authentication requests. Each
 * subclass passes its API id to the constructor, then fills parameters and payload sections with
 * maps built here. buildIdPInfo turns a provider configuration and credential into an
 * identity-provider map, and buildDeviceInfo snapshots app and device details from
 * GamebaseSystemInfo. The two token builders make a minimal provider-plus-token map. Every builder
 * returns a new HashMap, so the caller owns the result.
 */
package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.ValidationUtil;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.util.StringUtil;
import com.pridalio.android.gamebase.websocket.WebSocketRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for requests sent to the "gateway" endpoint; the apiId chooses the server operation and the
 * last super argument (10) is passed through to WebSocketRequest unchanged.
 */
class GatewayRequest extends WebSocketRequest {

    /**
     * accessToken may be null, as the login and transfer requests in this package pass it.
     */
    GatewayRequest(final String apiId, final String accessToken,
            final String serverApiVersion, final String appId) {
        super("gateway", apiId, serverApiVersion, appId, accessToken, 10);
    }

    /**
     * providerName and clientId are required and are mapped to "idPCode" and "clientId". Every
     * other credential string is added only when it is non-empty, so an empty string is left out
     * rather than sent. Example: a credential holding only an access token yields three keys:
     * idPCode, clientId and accessToken. Both arguments are dereferenced before any check, so
     * neither may be null.
     */
    static Map<String, Object> buildIdPInfo(final AuthProviderConfiguration providerConfiguration,
            final AuthProviderCredential providerCredential) {
        final String providerName = providerConfiguration.getProviderName();
        final String clientId = providerConfiguration.getClientId();
        final String clientSecret = providerConfiguration.getClientSecret();
        final String accessToken = providerCredential.getAccessToken();
        final String accessTokenSecret = providerCredential.getAccessTokenSecret();
        final String authorizationCode = providerCredential.getAuthorizationCode();
        final String subCode = providerCredential.getSubCode();
        final String session = providerCredential.getSession();
        final Map<String, Object> extraParams = providerCredential.getExtraParams();

        ValidationUtil.checkNotNull(providerName, "providerName");
        ValidationUtil.checkNotNull(clientId, "clientId");

        Map<String, Object> map = new HashMap<>();
        map.put("idPCode", providerName);
        map.put("clientId", clientId);

        // Optional 필드
        if (!StringUtil.isNullOrEmpty(clientSecret)) {
            map.put("clientSecret", clientSecret);
        }
        if (!StringUtil.isNullOrEmpty(accessToken)) {
            map.put("accessToken", accessToken);
        }
        if (!StringUtil.isNullOrEmpty(accessTokenSecret)) {
            map.put("accessTokenSecret", accessTokenSecret);
        }
        if (!StringUtil.isNullOrEmpty(authorizationCode)) {
            map.put("authorizationCode", authorizationCode);
        }
        if (!StringUtil.isNullOrEmpty(subCode)) {
            map.put("subCode", subCode);
        }
        if (!StringUtil.isNullOrEmpty(session)) {
            map.put("session", session);
        }
        // extraParams is nested under its own "extraParams" key instead of being merged flat, so
        // its entries cannot overwrite the fields above. An empty but non-null map is still sent.
        // Putting it into a one-entry map and calling putAll gives the same result as a direct
        // put.
        if (extraParams != null) {
            Map<String, Object> extraParamsMap = new HashMap<>();
            extraParamsMap.put("extraParams", extraParams);
            map.putAll(extraParamsMap);
        }
        return map;
    }

    /**
     * Reads the GamebaseSystemInfo singleton afresh for every field, so the map reflects the
     * device state at the moment the request is built. Values are stored as returned, including
     * any nulls.
     */
    static Map<String, Object> buildDeviceInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("clientVersion", GamebaseSystemInfo.getInstance().getAppVersion());
        map.put("deviceCountryCode", GamebaseSystemInfo.getInstance().getCountryCodeOfDevice());
        map.put("deviceKey", GamebaseSystemInfo.getInstance().getDeviceKey());
        map.put("deviceModel", GamebaseSystemInfo.getInstance().getDeviceModel());
        map.put("osCode", GamebaseSystemInfo.getInstance().getOsCodeForGamebaseServer());
        map.put("osVersion", GamebaseSystemInfo.getInstance().getOsVersion());
        map.put("deviceLanguage", GamebaseSystemInfo.getInstance().getDeviceLanguageCode());
        map.put("displayLanguage", GamebaseSystemInfo.getInstance().getDisplayLanguageCode());
        map.put("network", GamebaseSystemInfo.getInstance().getNetworkName());
        map.put("sdkVersion", GamebaseSystemInfo.getInstance().getSDKVersion());
        map.put("storeCode", GamebaseSystemInfo.getInstance().getStoreCode());
        map.put("telecom", GamebaseSystemInfo.getInstance().getCarrierName());
        map.put("usimCountryCode", GamebaseSystemInfo.getInstance().getCountryCodeOfUSIM());
        map.put("uuid", GamebaseSystemInfo.getInstance().getGuestUUID());
        return map;
    }

    /**
     * Unlike buildIdPInfo, both values are checked for null and are stored even when empty.
     */
    static Map<String, Object> buildIdPTokenInfo(final String providerName, final String accessToken) {
        ValidationUtil.checkNotNull(providerName, "providerName");
        ValidationUtil.checkNotNull(accessToken, "accessToken");

        Map<String, Object> map = new HashMap<>();
        map.put("idPCode", providerName);
        map.put("accessToken", accessToken);

        return map;
    }

    /**
     * Adds the optional extras as a nested "extraParams" entry on top of the two-key token map.
     */
    static Map<String, Object> buildIdPTokenInfoWithExtras(final String providerName, final String accessToken,
            final Map<String, Object> authExtraParams) {
        Map<String, Object> map = buildIdPTokenInfo(providerName, accessToken);

        // Optional 필드
        if (authExtraParams != null) {
            Map<String, Object> extraParamsMap = new HashMap<>();
            extraParamsMap.put("extraParams", authExtraParams);
            map.putAll(extraParamsMap);
        }

        return map;
    }
}
