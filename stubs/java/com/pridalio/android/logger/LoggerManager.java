// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: keeps one stability logger per app key.
package com.pridalio.android.logger;

import android.content.Context;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LoggerManager {
    private static final LoggerManager INSTANCE = new LoggerManager();

    private final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    private LoggerManager() {
    }

    public static LoggerManager getInstance() {
        return INSTANCE;
    }

    /** @throws IllegalStateException when a logger for the app key exists already */
    public synchronized Logger newLogger(Context context, LoggerConfiguration configuration) {
        if (loggers.containsKey(configuration.getAppKey())) {
            throw new IllegalStateException("A logger already exists for app key " + configuration.getAppKey());
        }
        Logger logger = new Logger(configuration);
        loggers.put(configuration.getAppKey(), logger);
        return logger;
    }

    /** The logger made for the app key, or null. */
    public Logger getLogger(String appKey) {
        return loggers.get(appKey);
    }
}
