package com.braritec.asrkb.store

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Timestamps for debug reports. */
object DebugTimestamps {
  /** The local time now, e.g. "2026-12-13T03:05:00+0100". */
  fun timestampNowForDebug(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date())
}
