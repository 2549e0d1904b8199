/*
 * Base for loaders that fetch raw localized-string text for a target and wrap it as a
 * LocalizedStringsResult. loadResult turns non-null text into a success whose container is parsed
 * from JSON, and turns null into a failure with an empty container. The timeout variants run the
 * load on a new single-thread executor and wait at most 3000 ms. They shut the executor down on
 * every exit path.
 */
package com.pridalio.android.gamebase.language

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

sealed class LocalizedStringLoader : StringSource {
    abstract override fun load(context: Context, target: String): String?
    fun loadResult(context: Context, target: String): LocalizedStringsResult {
        val localizedRawStrings: String? = load(context, target)
        return if (localizedRawStrings != null) {
            LocalizedStringsResult.successWithString(localizedRawStrings)
        } else {
            LocalizedStringsResult.failWithString(null)
        }
    }

    /**
     * Every exception from waiting is returned as a failure carrying that exception, after
     * cancel(true) interrupts a load that is still running. The catch branches differ only in the
     * exception type.
     */
    fun loadResultWithTimeout(context: Context, target: String): LocalizedStringsResult {
        val service = Executors.newSingleThreadExecutor()
        val future = service.submit(Callable { loadResult(context, target) })
        return try {
            future.get(3000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            future.cancel(true)
            LocalizedStringsResult.failWithString(null, e)
        } catch (e: ExecutionException) {
            future.cancel(true)
            LocalizedStringsResult.failWithString(null, e)
        } catch (e: TimeoutException) {
            future.cancel(true)
            LocalizedStringsResult.failWithString(null, e)
        } catch (e: Exception) {
            future.cancel(true)
            LocalizedStringsResult.failWithString(null, e)
        } finally {
            service.shutdown()
        }
    }

    /**
     * Returns the raw text without parsing it. A timeout or error gives null, which looks the same
     * as a load that found nothing.
     */
    fun loadStringWithTimeout(context: Context, target: String): String? {
        val service = Executors.newSingleThreadExecutor()
        val future = service.submit(Callable { load(context, target) })
        return try {
            future.get(3000L, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            future.cancel(true)
            null
        } finally {
            service.shutdown()
        }
    }
}
