/*
 * Process-wide singleton holding the app, device, locale and network values that requests and
 * reports read. Until GamebaseCore.initialize calls initialize, the app and server fields are
 * null, while zoneType and gameEngine already hold their defaults. initialize copies the
 * configuration, loads or creates a stored guest UUID, reads the device id, language, country, SIM
 * and carrier data and the active network, then hands the display language to GamebaseLanguage,
 * which getDisplayLanguageCode reads from then on.
 */
package com.pridalio.android.gamebase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pridalio.android.gamebase.base.LocaleUtil;
import com.pridalio.android.gamebase.base.PreferencesUtil;

import org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.UUID;

/**
 * The app, device and server values that requests and reports carry; filled by GamebaseCore.initialize.
 */
public class GamebaseSystemInfo {
    private static final String GUEST_UUID_KEY = "gamebase_guest_uuid";
    private static final GamebaseSystemInfo instance = new GamebaseSystemInfo();

    private String appId;
    private String appVersion;
    private String serverApiVersion;
    private String zoneType = "real";
    private String gameEngine = "NATIVE";
    private String storeCode;
    private String guestUUID;
    private String deviceKey;
    private String deviceLanguageCode;
    private String displayLanguageCode;
    private String countryCodeOfDevice;
    private String countryCodeOfUSIM;
    private String networkName;
    private String carrierName;
    private GamebaseLanguage gamebaseLanguage = new GamebaseLanguage();

    public static GamebaseSystemInfo getInstance() {
        return instance;
    }

    /**
     * Package-private, so code outside this package cannot refill the values; a second call
     * overwrites the fields, but the stored guest UUID is read back, not replaced.
     */
    void initialize(Context context, GamebaseConfiguration configuration) {
        appId = configuration.getAppId();
        appVersion = configuration.getAppVersion();
        serverApiVersion = configuration.getServerApiVersion();
        // A null zone keeps the previous value, which is "real" on the first call.
        if (configuration.getZoneType() != null) zoneType = configuration.getZoneType();
        storeCode = configuration.getStoreCode();
        guestUUID = PreferencesUtil.getString(GUEST_UUID_KEY, null);
        // Generated only when none is stored, then saved through PreferencesUtil so that later
        // calls read the same value back.
        if (guestUUID == null) {
            guestUUID = UUID.randomUUID().toString();
            PreferencesUtil.putString(GUEST_UUID_KEY, guestUUID);
        }
        deviceKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceLanguageCode = LocaleUtil.getDeviceLanguageCode();
        // Example: with no display language configured and a device language of "ko", both codes
        // become "ko".
        displayLanguageCode = configuration.getDisplayLanguageCode() != null ? configuration.getDisplayLanguageCode() : deviceLanguageCode;
        countryCodeOfDevice = Locale.getDefault().getCountry();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the SIM country and carrier are empty strings; the SIM
        // country is upper-cased with the root locale so the result does not depend on the device
        // locale.
        countryCodeOfUSIM = telephony != null ? telephony.getSimCountryIso().toUpperCase(Locale.ROOT) : "";
        carrierName = telephony != null ? telephony.getNetworkOperatorName() : "";
        networkName = readNetworkName(context);
        gamebaseLanguage.initialize(context, displayLanguageCode);
    }

    /**
     * Gives "none" when there is no connectivity service, no active network or no capabilities;
     * Wi-Fi is checked before cellular, so a network with both gives "wifi"; any other transport,
     * such as Ethernet, gives "etc".
     */
    private static String readNetworkName(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (capabilities == null) return "none";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        return "etc";
    }

    @Nullable public String getAppId() { return appId; }
    @Nullable public String getAppVersion() { return appVersion; }
    @Nullable public String getServerApiVersion() { return serverApiVersion; }
    public String getZoneType() { return zoneType; }
    public String getGameEngine() { return gameEngine; }
    @Nullable public String getStoreCode() { return storeCode; }
    public String getGuestUUID() { return guestUUID; }
    public String getDeviceKey() { return deviceKey; }
    public String getDeviceModel() { return Build.MODEL; }
    public String getOsCode() { return "aos"; }
    public String getOsCodeForGamebaseServer() { return "AOS"; }
    public String getOsVersion() { return Build.VERSION.RELEASE; }
    @Nullable public String getDeviceLanguageCode() { return deviceLanguageCode; }
    /**
     * Unlike the other getters, this reads GamebaseLanguage rather than the displayLanguageCode
     * field, so it reflects any change that object makes after initialize.
     */
    public String getDisplayLanguageCode() { return gamebaseLanguage.getDisplayLanguageCode(); }
    public String getCountryCodeOfDevice() { return countryCodeOfDevice; }
    public String getCountryCodeOfUSIM() { return countryCodeOfUSIM; }
    @Nullable public String getNetworkName() { return networkName; }
    @Nullable public String getCarrierName() { return carrierName; }
    public String getSDKVersion() { return GamebaseVersion.SDK_VERSION; }
    public GamebaseLanguage getGamebaseLanguage() { return gamebaseLanguage; }
}
