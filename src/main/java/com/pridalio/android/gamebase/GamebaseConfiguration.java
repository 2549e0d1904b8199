/*
 * Immutable settings for GamebaseCore.initialize, made only through Builder: newBuilder takes the
 * app id, app version and server address, the setters add zone type and display language, and
 * build copies each builder field into the final fields. The server API version and store code are
 * fixed in the builder, and the caller cannot change them. GamebaseSystemInfo.initialize reads
 * these values, keeping its own zone default when zoneType is null and using the device language
 * when displayLanguageCode is null.
 */
package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * What the game hands to GamebaseCore.initialize: its app id and version, the server API version,
 * the address of the game server, and optional zone, store and display language.
 */
public class GamebaseConfiguration extends ValueObject {
    private final String appId;
    private final String appVersion;
    private final String serverApiVersion;
    private final String serverUrl;
    private final String zoneType;
    private final String storeCode;
    private final String displayLanguageCode;

    /**
     * Private, so an instance exists only through Builder.build; setter calls made on the same
     * builder afterwards do not change a configuration that was already built.
     */
    private GamebaseConfiguration(Builder builder) {
        appId = builder.appId;
        appVersion = builder.appVersion;
        serverApiVersion = builder.serverApiVersion;
        serverUrl = builder.serverUrl;
        zoneType = builder.zoneType;
        storeCode = builder.storeCode;
        displayLanguageCode = builder.displayLanguageCode;
    }

    public String getAppId() { return appId; }
    public String getAppVersion() { return appVersion; }
    public String getServerApiVersion() { return serverApiVersion; }
    public String getServerUrl() { return serverUrl; }
    public String getZoneType() { return zoneType; }
    public String getStoreCode() { return storeCode; }
    public String getDisplayLanguageCode() { return displayLanguageCode; }

    public static Builder newBuilder(String appId, String appVersion, String serverUrl) {
        return new Builder(appId, appVersion, serverUrl);
    }

    public static class Builder {
        private final String appId;
        private final String appVersion;
        private final String serverUrl;
        /**
         * The same for every configuration; GamebaseCore sends it as the API version of the
         * launching request.
         */
        private final String serverApiVersion = "v1.3.0";
        private String zoneType;
        private final String storeCode = "GG";
        private String displayLanguageCode;

        private Builder(String appId, String appVersion, String serverUrl) {
            this.appId = appId;
            this.appVersion = appVersion;
            this.serverUrl = serverUrl;
        }

        /**
         * Both setters return the builder for chaining; a field left unset stays null.
         */
        public Builder setZoneType(String zoneType) { this.zoneType = zoneType; return this; }
        public Builder setDisplayLanguageCode(String displayLanguageCode) { this.displayLanguageCode = displayLanguageCode; return this; }

        public GamebaseConfiguration build() {
            return new GamebaseConfiguration(this);
        }
    }
}
