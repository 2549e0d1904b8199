// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: a filter that keeps a log from being sent when its level is under the filter's level.
package com.pridalio.android.logger.filter;

import com.pridalio.android.logger.LogEntry;
import com.pridalio.android.logger.LogLevel;

public class LogFilter {
    private final String name;
    private final LogLevel level;

    public LogFilter(String name, LogLevel level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    /** True when the entry is dropped by this filter. */
    public boolean filters(LogEntry entry) {
        return entry.getLogLevel().priority() < level.priority();
    }
}
