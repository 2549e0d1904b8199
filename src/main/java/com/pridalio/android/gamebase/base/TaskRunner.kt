/*
 * Hands each task to one shared cached pool, which reuses idle threads and starts new ones when
 * needed.
 */
package com.pridalio.android.gamebase.base

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tasks off the calling thread.
 */
object TaskRunner {
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    @JvmStatic
    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
