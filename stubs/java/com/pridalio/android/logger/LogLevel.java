// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: the level of a log.
package com.pridalio.android.logger;

public enum LogLevel {
    /** No level set: under every level a filter lets through. */
    NONE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4), FATAL(5);

    private final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }

    /** Higher is more severe. */
    public int priority() {
        return priority;
    }
}
