package util

import account.PairDeviceLimitException
import java.io.IOException

/** Picks the message for a failed request from the failure and its causes. */
object ErrorMessages {
  private val STATUS_SUFFIX = Regex("_(\\d{3})$")

  /**
   * [net] for an I/O failure (no network, host not found, refused, timed out); [invalid] for a
   * request the server refused (4xx, the account's device limit included); [server] for a server
   * error (5xx); [generic] for anything else.
   */
  fun describe(t: Throwable, net: String, server: String, invalid: String, generic: String): String {
    // At most 8 links are read, which also ends a chain whose causes loop.
    val chain = generateSequence(t) { it.cause }.take(8).toList()
    // An I/O failure anywhere in the chain wins over any status code.
    if (chain.any { it is IOException }) return net
    if (chain.any { it is PairDeviceLimitException }) return invalid
    // The first message ending in "_" and three digits gives the status. For example, "http_503"
    // gives 503, which returns [server].
    val status = chain.firstNotNullOfOrNull { STATUS_SUFFIX.find(it.message ?: "")?.groupValues?.get(1)?.toInt() }
    return when {
      status == null -> generic
      status >= 500 -> server
      status >= 400 -> invalid
      else -> generic
    }
  }
}
