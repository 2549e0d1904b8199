// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: what a stability logger is made for.
package com.pridalio.android.logger;

import com.pridalio.android.ServiceZone;

public final class LoggerConfiguration {
    private final String appKey;
    private final ServiceZone serviceZone;

    private LoggerConfiguration(String appKey, ServiceZone serviceZone) {
        this.appKey = appKey;
        this.serviceZone = serviceZone;
    }

    public String getAppKey() {
        return appKey;
    }

    public static final class Builder {
        private String appKey;
        private ServiceZone serviceZone = ServiceZone.REAL;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        public LoggerConfiguration build() {
            return new LoggerConfiguration(appKey, serviceZone);
        }
    }
}
