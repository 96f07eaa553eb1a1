package asr

import android.content.Context
import com.braritec.asrkb.R

/**
 * The user's text for a reason code: those of [ErrorReasons] and those the live recogniser reports
 * (timeout_final, no_speech, http_<code>, closed_<code>) and the microphone's (mic_unavailable). Null for a reason it does not know.
 */
object ReasonLookup {
    /**
     * Exact codes are checked before the prefixes; a new code starting with http_ or closed_ would
     * be caught by them.
     */
    fun localize(context: Context, reason: String): String? = when {
        // A final that never came reads as a network timeout.
        reason == "net_timeout" || reason == "timeout_final" -> context.getString(R.string.error_network_timeout)
        reason == "net_dns" -> context.getString(R.string.error_network_dns)
        reason == "net_ssl" -> context.getString(R.string.error_network_ssl)
        // Any closed_<code> reads as a connection error, whatever the code.
        reason == "net_connection" || reason.startsWith("closed_") -> context.getString(R.string.error_network_connection)
        reason == "no_speech" -> context.getString(R.string.error_no_speech)
        reason == "mic_unavailable" -> context.getString(R.string.asr_mic_unavailable)
        // Example: http_503 gives the HTTP text with 503 filled in.
        reason.startsWith("http_") -> context.getString(R.string.error_server_http, reason.removePrefix("http_"))
        else -> null
    }
}
