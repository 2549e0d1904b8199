/*
 * Launches coroutines under one shared parent Job so that a single cancelAndReset call stops all
 * of them. The plain launch helpers funnel into the non-extension launchNamed, which builds a
 * scope from the chosen dispatcher plus the current job. The extension launchNamed instead uses
 * whatever scope it is called on.
 */
package com.pridalio.android.gamebase.base.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CoroutineLauncher {
    companion object {
        /**
         * Because this is a plain Job and not a supervisor, an uncaught failure in any child
         * cancels it and every sibling until the next reset.
         */
        private var job = Job()

        /**
         * A scope on Dispatchers.Default under the current shared Job, so cancelAndReset affects
         * what it launches.
         */
        val scope: CoroutineScope
            get() = CoroutineScope(Dispatchers.Default + job)

        /**
         * Launches [block] in this scope under the coroutine name [name].
         */
        fun CoroutineScope.launchNamed(
            name: String?,
            block: suspend CoroutineScope.() -> Unit
        ): Job {
            val context: CoroutineContext =
                if (name.isNullOrEmpty()) EmptyCoroutineContext else CoroutineName(name)
            return this.launch(context = context, block = block)
        }

        fun cancelAndReset() {
            job.cancel()
            // A fresh Job is needed because children started under a cancelled parent are
            // cancelled at once.
            job = Job()
        }

        fun launch(
            block: suspend CoroutineScope.() -> Unit
        ): Job {
            return launchNamed(
                namedCoroutine = null,
                dispatchers = Dispatchers.Default,
                block = block
            )
        }

        fun launchOn(
            dispatchers: CoroutineDispatcher,
            block: suspend CoroutineScope.() -> Unit
        ): Job {
            return launchNamed(
                namedCoroutine = null,
                dispatchers = dispatchers,
                block = block
            )
        }

        fun launchNamed(
            namedCoroutine: String?,
            dispatchers: CoroutineDispatcher = Dispatchers.Default,
            block: suspend CoroutineScope.() -> Unit
        ): Job {
            // A null or empty name adds no CoroutineName to the context.
            val context: CoroutineContext = when {
                namedCoroutine.isNullOrEmpty() -> EmptyCoroutineContext
                else -> CoroutineName(namedCoroutine)
            }

            // job is read at call time, so launches after a reset attach to the new Job.
            return CoroutineScope(dispatchers + job).launch(
                context = context,
                block = block
            )
        }
    }
}
