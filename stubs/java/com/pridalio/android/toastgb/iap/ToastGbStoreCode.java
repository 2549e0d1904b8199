// Stand-in for the store codes of the store's billing SDK (the real SDK can't be had here): the code
// of each store it sells through. GamebaseToastIap reads them by reflection (MetaDataReader); the
// value is the store code the configuration names ("GG", GamebaseConfiguration's default).
package com.pridalio.android.toastgb.iap;

public final class ToastGbStoreCode {
    public static final String GOOGLE_PLAY_STORE = "GG";

    private ToastGbStoreCode() {}
}
