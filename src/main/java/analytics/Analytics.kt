package analytics

import android.content.Context
import android.util.Log
import com.braritec.asrkb.store.ClientSettings

/** The app's event log: each event goes to logcat and to the client log. */
object Analytics {
    private const val TAG = "Analytics"

    /**
     * Gives Java callers an overload without params.
     */
    @JvmOverloads
    fun logEvent(category: String, event: String, params: Map<String, Any?> = emptyMap()) {
        val line = "$category/$event $params"
        Log.i(TAG, line)
        ClientSettings.append("EVENT $line")
    }

    /**
     * Initialises ClientSettings from the context first, so the event can be written even when
     * nothing has initialised it yet.
     */
    fun logEvent(context: Context, category: String, event: String, params: Map<String, Any?>) {
        ClientSettings.init(context)
        logEvent(category, event, params)
    }

    @JvmOverloads
    fun logError(category: String, event: String, error: Throwable, params: Map<String, Any?> = emptyMap()) {
        // Message and exception name go into the line; the stack trace goes only to logcat.
        val line = "$category/$event $params ${error.javaClass.simpleName}: ${error.message}"
        Log.w(TAG, line, error)
        ClientSettings.append("ERROR $line")
    }
}
