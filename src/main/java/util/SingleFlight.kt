package util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Runs one request per key at a time: while a request for a key is running, [start] with the same
 * key returns that request instead of starting another. The work runs on the IO dispatcher, outside
 * any screen's scope, and its outcome (value or failure) is the Deferred's [Result].
 */
object SingleFlight {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val running = HashMap<String, Deferred<Result<String>>>()

  fun start(key: String, block: suspend () -> String): Deferred<Result<String>> = synchronized(running) {
    // A finished request is never reused, so a later start runs the block again.
    running[key]?.takeIf { it.isActive }?.let { return it }
    val deferred = scope.async { runCatching { block() } }
    running[key] = deferred
    // The key is removed only while it still maps to this request, so a newer request under the
    // same key stays.
    deferred.invokeOnCompletion { synchronized(running) { running.remove(key, deferred) } }
    deferred
  }
}
