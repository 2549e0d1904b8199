// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: hears what becomes of each game log.
package com.pridalio.android.logger;

import com.pridalio.android.logger.filter.LogFilter;

public interface ToastLoggerListener {
    void onSave(LogEntry entry);

    void onSuccess(LogEntry entry);

    void onFilter(LogEntry entry, LogFilter filter);

    void onError(LogEntry entry, Exception e);
}
