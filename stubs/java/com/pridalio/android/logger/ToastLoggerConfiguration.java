// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: what the game logger is initialised with.
package com.pridalio.android.logger;

import com.pridalio.android.ServiceZone;

/**
 * Holds the game logger's app key, crash reporter flag and service zone, copied from the Builder,
 * whose defaults are crash reporting on and the REAL zone.
 */
public final class ToastLoggerConfiguration {
    private final String appKey;
    private final boolean enabledCrashReporter;
    private final ServiceZone serviceZone;

    private ToastLoggerConfiguration(Builder builder) {
        appKey = builder.appKey;
        enabledCrashReporter = builder.enabledCrashReporter;
        serviceZone = builder.serviceZone;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isEnabledCrashReporter() {
        return enabledCrashReporter;
    }

    public static final class Builder {
        private String appKey;
        private boolean enabledCrashReporter = true;
        private ServiceZone serviceZone = ServiceZone.REAL;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setEnabledCrashReporter(boolean enabledCrashReporter) {
            this.enabledCrashReporter = enabledCrashReporter;
            return this;
        }

        public Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        public ToastLoggerConfiguration build() {
            return new ToastLoggerConfiguration(this);
        }
    }
}
