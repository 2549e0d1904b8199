// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: one log record. A stability log (Logger) has its category as type and its stability code as
// message; a game log (ToastLogger) has type NORMAL. The logger that sends it adds its app key and
// its own user fields (the log's fields win on equal keys).
package com.pridalio.android.logger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class LogEntry {
    private final String logType;
    private final LogLevel logLevel;
    private final String logMessage;
    private final String transactionId = UUID.randomUUID().toString();
    private final Map<String, Object> userFields;
    private String appKey;

    LogEntry(String logType, LogLevel logLevel, String logMessage, Map<String, ?> fields) {
        this.logType = logType;
        this.logLevel = logLevel;
        this.logMessage = logMessage;
        this.userFields = new HashMap<>(fields);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getLogType() {
        return logType;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Map<String, Object> getUserFields() {
        return userFields;
    }

    public String getAppKey() {
        return appKey;
    }

    void stamp(String appKey, Map<String, Object> loggerUserFields) {
        this.appKey = appKey;
        for (Map.Entry<String, Object> field : loggerUserFields.entrySet()) {
            userFields.putIfAbsent(field.getKey(), field.getValue());
        }
    }

    public static final class Builder {
        private LogLevel logLevel = LogLevel.NONE;
        private String logMessage = "";
        private final Map<String, Object> userFields = new HashMap<>();

        public Builder setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLogMessage(String logMessage) {
            this.logMessage = logMessage;
            return this;
        }

        public Builder setUserFields(Map<String, ?> fields) {
            userFields.putAll(fields);
            return this;
        }

        public LogEntry build() {
            return new LogEntry("NORMAL", logLevel, logMessage, userFields);
        }
    }
}
