// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: the game logger. Each log becomes one record with the logger's user fields and app key,
// handed to its sink; the listener hears what became of it. With the crash reporter on, an uncaught
// exception becomes one FATAL record of type CRASH carrying the crash data adapter's user fields.
package com.pridalio.android.logger;

import com.pridalio.android.crash.CrashDataAdapter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ToastLogger {
    private static final Map<String, Object> userFields = new ConcurrentHashMap<>();
    private static final LogSink sink = new LogSink();
    private static volatile ToastLoggerConfiguration configuration;
    private static volatile ToastLoggerListener listener;
    private static volatile CrashDataAdapter crashDataAdapter;
    private static boolean crashHandlerInstalled;

    private ToastLogger() {
    }

    /** @throws IllegalArgumentException for a null or empty app key */
    public static synchronized void initialize(ToastLoggerConfiguration config) {
        if (config.getAppKey() == null || config.getAppKey().isEmpty()) {
            throw new IllegalArgumentException("App key cannot be null or empty.");
        }
        configuration = config;
        if (config.isEnabledCrashReporter() && !crashHandlerInstalled) {
            crashHandlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                if (configuration.isEnabledCrashReporter()) {
                    logCrash(e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            });
        }
    }

    public static boolean isInitialized() {
        return configuration != null;
    }

    public static LogSink getSink() {
        return sink;
    }

    public static void log(LogEntry entry) {
        send(entry);
    }

    /** Added to every later record; the same field is overwritten by the last value. */
    public static void setUserField(String field, Object value) {
        userFields.put(field, value);
    }

    public static void setLoggerListener(ToastLoggerListener loggerListener) {
        listener = loggerListener;
    }

    public static void setCrashDataAdapter(CrashDataAdapter adapter) {
        crashDataAdapter = adapter;
    }

    private static void logCrash(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        CrashDataAdapter adapter = crashDataAdapter;
        Map<String, Object> fields = adapter != null ? adapter.getUserFields() : Collections.emptyMap();
        send(new LogEntry("CRASH", LogLevel.FATAL, trace.toString(), fields));
    }

    private static void send(LogEntry entry) {
        entry.stamp(configuration.getAppKey(), userFields);
        sink.send(entry, listener);
    }
}
