// Stand-in for Google Play services' ProviderInstaller (com.google.android.gms.security), which no
// registry here serves. Play services would update the platform's security provider; without Play
// services the platform's own provider is the one in use, so there is nothing to install and the
// listener is told the provider is installed.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

public final class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    /** Call on the main thread; the listener is called on it too. */
    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        // Succeeds at once; Play services installs asynchronously.
        listener.onProviderInstalled();
    }
}
