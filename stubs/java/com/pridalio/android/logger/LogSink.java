// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only. It stands in for the sending side: there is no collector server, so a record that passes
// the level filter and can be written as the JSON a collector takes is kept here, in order.
package com.pridalio.android.logger;

import com.pridalio.android.logger.filter.LogFilter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogSink {
    /** Drops a log whose level was never set (NONE). */
    static final LogFilter LEVEL_FILTER = new LogFilter("LogLevelFilter", LogLevel.DEBUG);

    private final List<LogEntry> records = new CopyOnWriteArrayList<>();

    /** The records sent so far, oldest first. */
    public List<LogEntry> getRecords() {
        return Collections.unmodifiableList(records);
    }

    /** The listener, if any, hears onFilter, or onSave then onSuccess or onError. */
    void send(LogEntry entry, ToastLoggerListener listener) {
        if (LEVEL_FILTER.filters(entry)) {
            if (listener != null) {
                listener.onFilter(entry, LEVEL_FILTER);
            }
            return;
        }
        if (listener != null) {
            listener.onSave(entry);
        }
        try {
            // Throws for a value JSON cannot carry, such as NaN.
            new JSONObject(entry.getUserFields()).toString(0);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onError(entry, e);
            }
            return;
        }
        records.add(entry);
        if (listener != null) {
            listener.onSuccess(entry);
        }
    }
}
