/*
 * Mutable serializable counters for sessions, chars, words, audio and processing milliseconds.
 */
package com.braritec.asrkb.store

import kotlinx.serialization.Serializable

@Serializable
data class DayAgg(
    var sessions: Long = 0L,
    var chars: Long = 0L,
    var words: Long = 0L,
    var audioMs: Long = 0L,
    var procMs: Long = 0L
)
