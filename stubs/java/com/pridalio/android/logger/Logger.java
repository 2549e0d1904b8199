// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: a stability logger. Each call makes one record (level, category, stability code, fields,
// this logger's user fields and app key) and hands it to this logger's sink.
package com.pridalio.android.logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Logger {
    private final LoggerConfiguration configuration;
    private final Map<String, Object> userFields = new ConcurrentHashMap<>();
    private final LogSink sink = new LogSink();

    Logger(LoggerConfiguration configuration) {
        this.configuration = configuration;
    }

    public LogSink getSink() {
        return sink;
    }

    /** Added to every later record; the same field is overwritten by the last value. */
    public void setUserField(String field, Object value) {
        userFields.put(field, value);
    }

    public void debug(String category, String stabilityCode, Map<String, ?> fields) {
        log(LogLevel.DEBUG, category, stabilityCode, fields);
    }

    public void info(String category, String stabilityCode, Map<String, ?> fields) {
        log(LogLevel.INFO, category, stabilityCode, fields);
    }

    public void warn(String category, String stabilityCode, Map<String, ?> fields) {
        log(LogLevel.WARN, category, stabilityCode, fields);
    }

    public void error(String category, String stabilityCode, Map<String, ?> fields) {
        log(LogLevel.ERROR, category, stabilityCode, fields);
    }

    public void fatal(String category, String stabilityCode, Map<String, ?> fields) {
        log(LogLevel.FATAL, category, stabilityCode, fields);
    }

    private void log(LogLevel level, String category, String stabilityCode, Map<String, ?> fields) {
        LogEntry entry = new LogEntry(category, level, stabilityCode, fields);
        entry.stamp(configuration.getAppKey(), userFields);
        sink.send(entry, null);
    }
}
