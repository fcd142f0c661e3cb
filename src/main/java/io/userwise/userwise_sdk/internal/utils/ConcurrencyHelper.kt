/*
 * Delays a named worker and runs it on the main dispatcher, dropping further requests for that
 * name until the pending run ends; the per-name flags live in the shared queued map.
 */
package io.userwise.userwise_sdk.internal.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object ConcurrencyHelper {
    var queued: HashMap<String, Boolean> = HashMap()

    internal fun runOnceAfter(name: String, delayMs: Long, worker: () -> Unit) {
        if (queued.containsKey(name) && queued[name] == true) {
            return
        }

        queued[name] = true

        GlobalScope.launch(Dispatchers.Main) {
            try {
                delay(delayMs)
                worker()
            } catch (exception: Exception) {
                Logger.log("Received an unexpected exception whithin ConcurrencyHelper#runOnceAfter. Exception: ${exception.message}", true)
            } finally {
                // Clearing the flag in finally lets the name be scheduled again even when the
                // worker throws.
                queued[name] = false
            }
        }
    }
}
