// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: the service zone a logger is configured for.
package com.pridalio.android;

public enum ServiceZone {
    ALPHA, BETA, REAL;

    /** The zone of this name (case ignored), or defaultZone for a null or unknown name. */
    public static ServiceZone toServiceZone(String name, ServiceZone defaultZone) {
        for (ServiceZone zone : values()) {
            if (zone.name().equalsIgnoreCase(name)) {
                return zone;
            }
        }
        return defaultZone;
    }
}
