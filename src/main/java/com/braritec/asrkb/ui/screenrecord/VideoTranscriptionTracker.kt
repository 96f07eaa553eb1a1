/*
 * Keeps one history record per video transcription in step with its finalize step.
 * startTranscription builds a PROCESSING record and starts a timeout watch, stored in pendingJobs
 * under the record id. finishSession cancels that watch and writes a Done or Failed outcome. If
 * the watch fires first, handleTimeout marks the record failed. trackFinalize wraps both calls
 * around a finalize block, but callers can also use the two calls directly.
 */
package com.braritec.asrkb.ui.screenrecord

import app.video.StoreHistoryWriter
import app.video.VideoHistoryCard
import asr.VideoTranscriber
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.RecordSource
import com.braritec.asrkb.transcribe.Transcriber
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

/**
 * 负责视频录屏逐字稿在历史记录中的生命周期：startTranscription -> finishSession。
 */
class VideoTranscriptionTracker(
  private val store: StoreHistoryWriter,
  private val watchdogText: () -> String = { "Video transcription did not finish" },
  watchdogScope: CoroutineScope = Transcriber.defaultScope(),
  private val timeoutMillis: Long = 20 * 60 * 1000L,
  private val clock: () -> Long = { System.currentTimeMillis() }
) {
  // pendingJobs maps each record id to its watch. It is concurrent because both the timeout
  // callback and finishSession remove entries from it.
  private val transcriber = Transcriber(watchdogScope)
  private val pendingJobs = ConcurrentHashMap<String, Transcriber.Job>()

  /**
   * 执行视频定稿 [finalize]，并将其结果（或中断时的失败信息）写入对应的历史记录。
   * 异常会在记录失败后继续抛出。
   */
  suspend fun <T> trackFinalize(
    card: VideoHistoryCard,
    finalize: suspend () -> T,
    toOutcome: (T) -> RecordResult
  ): T {
    // A null id still works here: finishSession then saves a fresh record instead of updating one.
    val sessionId = startTranscription(card)
    val result = try {
      finalize()
    } catch (e: Throwable) {
      // The failed record gets 0 bytes and a log naming the exception class and message, plus the
      // card's session and segment count.
      finishSession(
        sessionId,
        card,
        RecordResult.Failed(
          watchdogText(),
          0L,
          "Video finalize interrupted: ${e.javaClass.name}: ${e.message ?: ""}" +
            "\nSession: ${card.sessionId}\nSegments: ${card.segmentCount}"
        )
      )
      // The exception is rethrown so the caller still sees it; the history has already been marked
      // failed by this point.
      throw e
    }
    // Only a finalize that returns normally reaches here. Its value is mapped to a RecordResult
    // and then returned to the caller unchanged.
    finishSession(sessionId, card, toOutcome(result))
    return result
  }

  /**
   * 创建历史记录并启动超时 Watchdog。
   * 返回历史记录 ID，若创建失败返回 null。
   */
  fun startTranscription(card: VideoHistoryCard): String? {
    return try {
      // The record's timestamp comes from card.startedAt, so it shows when recording began, not
      // when tracking started.
      val initial = newProcessingRecord(card, card.startedAt)
      val callback = object : Transcriber.Callback {
        override fun onStarted(recordId: String) {
          // The initial record is saved only when the watcher reports onStarted, not directly in
          // this method.
          store.saveRecord(initial)
        }

        override fun onTimeout(recordId: String, message: String, fromUpstreamSilence: Boolean) {
          // The entry is removed first, so a later finishSession finds no job to cancel and only
          // updates the record.
          pendingJobs.remove(recordId)
          handleTimeout(recordId, message, fromUpstreamSilence)
        }

        override fun onProgress(recordId: String, text: String) {
          // 视频转写暂不显示细粒度进度
        }
      }
      // The watch is keyed by the record id, the same id that is returned to callers and later
      // passed to finishSession.
      val job = transcriber.startWatch(initial.id, callback, timeoutMillis) { watchdogText() }
      pendingJobs[initial.id] = job
      initial.id
    } catch (e: Throwable) {
      // Any failure while building the record or starting the watch gives null, and finishSession
      // handles null by saving a new record.
      null
    }
  }

  /**
   * 完成会话，更新转写结果或标记失败。
   */
  fun finishSession(sessionId: String?, card: VideoHistoryCard, outcome: RecordResult) {
    try {
      if (sessionId != null) {
        // The watch is stopped, so the outcome written here is not overwritten by a timeout.
        pendingJobs.remove(sessionId)?.cancel()
        // updateRecord passes in the stored record, so fields the outcome does not set, such as
        // timestamp and folderPath, are kept.
        store.updateRecord(sessionId) { old: AsrHistoryStore.AsrHistoryRecord -> buildOutcomeRecord(old, outcome) }
      } else {
        // 没有可更新的历史记录时，将结果写入一条新的历史记录。
        val now = clock.invoke()
        // This fallback record is stamped with the clock time rather than card.startedAt.
        val current = newProcessingRecord(card, now)
        val updated = buildOutcomeRecord(current, outcome)
        store.saveRecord(updated)
      }
    } catch (e: Throwable) {
    }
  }

  private fun handleTimeout(recordId: String, message: String, fromUpstreamSilence: Boolean) {
    try {
      // Appends a failure section to the existing log and keeps the stored byte count. The
      // watchdog line that names timeoutMillis is added only when fromUpstreamSilence is true.
      store.updateRecord(recordId) { old: AsrHistoryStore.AsrHistoryRecord ->
        val diag = old.diagnosticLog +
          "\n\n=== ВИДЕО: ОТКАЗ ===" +
          (if (fromUpstreamSilence) "\nИсход назвал СТОРОЖ: финализация не отчиталась за $timeoutMillis мс" else "") +
          "\nERROR: $message"
        val fail = RecordResult.Failed(message, old.audioFileBytes, diag)
        buildOutcomeRecord(old, fail)
      }
    } catch (e: Throwable) {}
  }

  // Every new record starts empty, in PROCESSING, with timestamp and updatedAt both set to
  // startedAt. Its log names the card's session and segment count.
  private fun newProcessingRecord(card: VideoHistoryCard, startedAt: Long): AsrHistoryStore.AsrHistoryRecord {
    return AsrHistoryStore.AsrHistoryRecord(
      timestamp = startedAt,
      text = "",
      vendorId = "gemini",
      procMs = 0L,
      audioMs = 0L,
      source = RecordSource.VIDEO_SOURCE.value,
      postprocessed = false,
      charCount = 0,
      audioFileBytes = 0L,
      audioFileSavingStatus = "",
      diagnosticLog = "Video session ${card.sessionId}, segments ${card.segmentCount}",
      folderPath = card.segmentDir,
      status = AsrHistoryStore.TranscriptionStatus.PROCESSING,
      updatedAt = startedAt
    )
  }

  // Done fills the text, duration, character count and bytes from the outcome. Failed stores the
  // message with an [ERROR] prefix as the text, zeroes duration and character count, and keeps the
  // outcome's byte count. Both replace the log, clear the saving status and refresh updatedAt.
  private fun buildOutcomeRecord(current: AsrHistoryStore.AsrHistoryRecord, outcome: RecordResult): AsrHistoryStore.AsrHistoryRecord {
    return when (outcome) {
      is RecordResult.Done -> current.copy(
        text = outcome.text,
        audioMs = outcome.totalMs,
        charCount = outcome.text.length,
        audioFileBytes = outcome.totalBytes,
        audioFileSavingStatus = "",
        diagnosticLog = outcome.diagnosticLog,
        status = AsrHistoryStore.TranscriptionStatus.DONE,
        errorMessage = "",
        updatedAt = clock.invoke()
      )
      is RecordResult.Failed -> current.copy(
        text = "[ERROR] ${outcome.message}",
        audioMs = 0L,
        charCount = 0,
        audioFileBytes = outcome.totalBytes,
        audioFileSavingStatus = "",
        diagnosticLog = outcome.diagnosticLog,
        status = AsrHistoryStore.TranscriptionStatus.FAILED,
        errorMessage = outcome.message,
        updatedAt = clock.invoke()
      )
    }
  }

  companion object {
    fun isSourceChanged(r: AsrHistoryStore.AsrHistoryRecord): Boolean {
      // True for any record whose source is not the video source value.
      return r.source != RecordSource.VIDEO_SOURCE.value
    }

    fun buildRetranscribeNote(
      time: String,
      sid: String,
      segmentsReuploaded: Int?,
      r: VideoTranscriber.FinalizeResult,
      oldText: String,
      elapsedMs: Long
    ): String {
      // Builds a block that starts with two newlines, so it can be appended to a log. The
      // re-upload line appears only when a count is given. Server timings are listed as key=value
      // pairs, and the old text is attached only when it is not blank. For example, 120 old
      // characters and 150 new ones give Chars: 120 -> 150.
      return "\n\n--- Re-transcribed (Cloud Run, $time) ---\nNew session: $sid" +
        (if (segmentsReuploaded != null) "\nSegments re-uploaded: $segmentsReuploaded" else "") +
        "\nChars: ${oldText.length} -> ${r.text.length}" +
        "\nTotal (client): ${elapsedMs}ms\nServer timings: " +
        r.timings.entries.joinToString(", ") { "${it.key}=${it.value}" } +
        (if (oldText.isNotBlank()) "\n--- Версия до перерасшифровки (сохранена) ---\n$oldText" else "")
    }
  }
}
