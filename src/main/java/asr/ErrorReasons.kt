package asr

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Short reasons for failures: the codes [ReasonLookup] turns into text. */
class ErrorReasons {
    /**
     * In messageOf, the IOException subclasses must stay above IOException, or every one of them
     * would map to net_connection.
     */
    companion object {
        /** A network failure gives its net_* code; anything else its own message, or its class name when it has none. */
        fun messageOf(t: Throwable): String = when (t) {
            is SocketTimeoutException -> "net_timeout"
            is UnknownHostException -> "net_dns"
            is SSLException -> "net_ssl"
            is IOException -> "net_connection"
            else -> t.message?.takeIf { it.isNotBlank() } ?: "exception:${t.javaClass.simpleName}"
        }
    }
}
