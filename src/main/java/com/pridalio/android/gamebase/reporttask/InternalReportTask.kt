package com.pridalio.android.gamebase.reporttask

import com.pridalio.android.gamebase.GamebaseInternalReport

/**
 * Run once the internal report's logger exists: gives it back the user fields of the last login.
 */
class InternalReportTask(private val internalReport: GamebaseInternalReport) : Runnable {
    override fun run() {
        // Runs on whatever thread calls run; it starts no thread of its own.
        internalReport.restoreLastLoggedInUserFields()
    }
}
