package app.talravan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Network state probe.
 *
 * Lets network-heavy actions wait for an actual network first. Every public
 * method here is guarded so a failed connectivity probe never crashes the
 * process. When the network state cannot be observed at all (permission
 * missing, no ConnectivityManager), the probe reports "online" so the caller
 * proceeds.
 *
 * Strategy: register a NetworkCallback for NET_CAPABILITY_INTERNET and
 * resume once a capable network becomes available, bounded by
 * [timeoutMillis]. If the callback cannot be installed, fall back to polling
 * every 2s until the same deadline.
 */
internal object NetworkStateProbe {

    private const val TAG = "NetworkStateProbe"
    private const val POLL_INTERVAL_MS = 2_000L

    /**
     * Suspend until an internet-capable network is available or
     * [timeoutMillis] elapses. Returns `true` when a network is (or already
     * was) present, and also when the network state cannot be probed.
     * Returns `false` when [timeoutMillis] is not positive or elapses
     * without a network.
     */
    suspend fun awaitNetwork(context: Context, timeoutMillis: Long): Boolean {
        // Fast path: already online before we register.
        if (hasValidatedNetwork(context)) return true
        // This comes after the fast path, so a zero timeout still returns true when already
        // online.
        if (timeoutMillis <= 0L) return false
        // No ACCESS_NETWORK_STATE → can't probe reliably; proceed instead
        // of risking SecurityException.
        if (!hasNetworkStatePermission(context)) return true

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true // no ConnectivityManager → can't probe, proceed
        return try {
            registerAndAwait(cm, timeoutMillis)
        } catch (ce: CancellationException) {
            // The caller was cancelled: that is passed on, not turned into a polling wait.
            throw ce
        } catch (se: SecurityException) {
            Log.w(TAG, "awaitNetwork: SecurityException on callback, fallback to polling: ${se.message}")
            // Polling gets the full timeoutMillis, not the time left from the callback attempt.
            pollUntilAvailable(context, timeoutMillis)
        } catch (t: Throwable) {
            Log.w(TAG, "awaitNetwork: unexpected throwable, fallback to polling: ${t.message}")
            pollUntilAvailable(context, timeoutMillis)
        }
    }

    /**
     * `true` when an active network has NET_CAPABILITY_INTERNET + VALIDATED,
     * or when the network state cannot be checked.
     */
    fun hasValidatedNetwork(context: Context): Boolean {
        return try {
            // Without the permission even `activeNetwork` throws.
            if (!hasNetworkStatePermission(context)) return true
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true // can't check → assume yes so caller proceeds
            // No active network means offline, not unknown, so this returns false rather than
            // assuming online.
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            // Requires VALIDATED too, while the callback waits only for INTERNET, so awaitNetwork
            // can return true for a network that this check would still reject.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (t: Throwable) {
            Log.w(TAG, "hasValidatedNetwork failed: ${t.message}")
            true // defensive: assume online so we proceed, never crash
        }
    }

    /** Does this APK hold ACCESS_NETWORK_STATE? */
    private fun hasNetworkStatePermission(context: Context): Boolean = try {
        context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
            PackageManager.PERMISSION_GRANTED
    } catch (t: Throwable) {
        true // be permissive
    }

    private suspend fun registerAndAwait(cm: ConnectivityManager, timeoutMillis: Long): Boolean {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Registered callback, unregistered in finally.
        var registered: ConnectivityManager.NetworkCallback? = null
        try {
            // On timeout withTimeoutOrNull yields null, and `== true` maps that to false.
            return withTimeoutOrNull(timeoutMillis) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            // onAvailable can fire once per matching network, and a continuation
                            // may be resumed only once, so later calls are dropped by the isActive
                            // check.
                            if (cont.isActive) cont.resume(true)
                        }
                    }
                    try {
                        cm.registerNetworkCallback(request, callback)
                        // Set only after registration succeeds, so the finally block never
                        // unregisters a callback the platform did not accept.
                        registered = callback
                    } catch (t: Throwable) {
                        // register can throw (SecurityException if perm missing,
                        // or platform limit) → rethrown, so awaitNetwork falls back
                        // to polling.
                        Log.w(TAG, "registerNetworkCallback failed: ${t.message}")
                        throw t
                    }
                    // Closing the suspendCancellable resumes us if cancellation
                    // occurs — withTimeoutOrNull triggers that on timeout.
                }
            } == true
        } finally {
            // Runs on success, timeout and cancellation alike, so no callback stays registered
            // after this returns.
            registered?.let { cb ->
                try {
                    cm.unregisterNetworkCallback(cb)
                } catch (t: Throwable) {
                    Log.w(TAG, "unregisterNetworkCallback failed: ${t.message}")
                }
            }
        }
    }

    /**
     * Timeout-bounded polling fallback used when [registerAndAwait] cannot
     * install a NetworkCallback (SecurityException / platform throw). Polls
     * [hasValidatedNetwork] every [POLL_INTERVAL_MS]; returns `true` on
     * connectivity, `false` when the deadline elapses or polling fails.
     * Throws nothing but the caller's own cancellation.
     */
    private suspend fun pollUntilAvailable(context: Context, timeoutMillis: Long): Boolean {
        // The deadline is fixed before the first check, so time spent in that check counts against
        // the budget.
        val deadline = System.currentTimeMillis() + timeoutMillis
        if (hasValidatedNetwork(context)) return true
        return try {
            // This bounds the loop even when a delay overshoots the deadline. With 5000 ms the
            // checks run at about 2 s and 4 s, and the third delay is cut off at 5 s, giving
            // false.
            withTimeoutOrNull(timeoutMillis) {
                while (System.currentTimeMillis() < deadline) {
                    delay(POLL_INTERVAL_MS)
                    if (hasValidatedNetwork(context)) return@withTimeoutOrNull true
                }
                false
            } == true
        } catch (t: TimeoutCancellationException) {
            false
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            Log.w(TAG, "pollFallback failed: ${t.message}")
            false
        }
    }
}
