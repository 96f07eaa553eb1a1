/*
 * Builds updated ASR history records for retry outcomes: a move back to PROCESSING with
 * attemptCount raised by one, or a failure mark that leaves DONE records as they are.
 */
package asr.history.edit

import com.braritec.asrkb.store.AsrHistoryStore

/**
 * In markFailed, the 500-character cap applies to both errorMessage and the logged ERROR line.
 * problemFlags is split on commas, blanks are dropped and duplicates removed, so "a,,failed"
 * becomes "a,failed". markRetrying empties errorMessage.
 */
object RecordEditor {

    /** Помечает запись как FAILED и добавляет лог-метку; запись в статусе DONE не меняется. */
    fun markFailed(
        old: AsrHistoryStore.AsrHistoryRecord,
        message: String,
        withWarning: Boolean,
        timestamp: Long,
    ) = if (old.status == AsrHistoryStore.TranscriptionStatus.DONE) old
    else old.copy(
        status = AsrHistoryStore.TranscriptionStatus.FAILED,
        errorMessage = message.take(500),
        problemFlags = (old.problemFlags.orEmpty().split(',').filter { it.isNotBlank() } + "failed").distinct().joinToString(","),
        diagnosticLog = old.diagnosticLog + "\n\n=== ПОВТОР: ОТКАЗ ===" +
            (if (withWarning) "\nИсход назвал СТОРОЖ: попытка не отчиталась ни одной ветвью" else "") +
            "\nERROR: ${message.take(500)}",
        timestamp = timestamp,
    )

    /** Переводит запись в PROCESSING и увеличивает счётчик попыток. */
    fun markRetrying(old: AsrHistoryStore.AsrHistoryRecord, timestamp: Long) = old.copy(
        status = AsrHistoryStore.TranscriptionStatus.PROCESSING,
        errorMessage = "",
        timestamp = timestamp,
        attemptCount = old.attemptCount + 1,
    )
}
