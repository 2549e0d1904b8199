// Stand-in for the maker's log SDK (not served by any registry), written from the Gamebase callers
// only: what the crash reporter asks for the user fields of a crash record.
package com.pridalio.android.crash;

import java.util.Map;

public interface CrashDataAdapter {
    Map<String, Object> getUserFields();
}
