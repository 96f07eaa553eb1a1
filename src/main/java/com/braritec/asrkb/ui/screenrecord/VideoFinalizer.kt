/*
 * Finishes a screen-recording session after capture stops. finalizeRecording first joins the
 * background segment upload jobs. It then re-uploads the segments passed in as remaining, using
 * RetryPolicy.filterWithRetry with uploadSegment as the per-segment decision and waitAndWarmUp as
 * the pause between attempts. It sums the local seg_ file sizes and runs the finalize call through
 * VideoTranscriptionTracker. The resulting TranscribeSuccess or TranscribeFailure picks the
 * feedback: a broadcast, a done or error notification under one shared channel and id, and
 * optionally a clipboard copy and toast.
 */
package com.braritec.asrkb.ui.screenrecord

import analytics.Analytics
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import asr.SttFailure
import asr.TimeoutPolicy
import asr.VideoTranscriber
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.store.ClientSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import app.talravan.NetworkStateProbe
import app.notify.NotifyChannel
import app.video.StoreHistoryWriter
import app.video.VideoHistoryCard
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * 录屏结束后的收尾：等分段上传完成、补传缺失分段、调用 finalize 拿转写，
 * 并投递转写结果。
 */
internal object VideoFinalizer {

    /** 视频转写通知的通道 id。 */
    private val CHANNEL_ID = NotifyChannel.VIDEO_GOTOVO.channelId

    /** 视频转写通知的 id。 */
    private val NOTIF_ID = NotifyChannel.VIDEO_GOTOVO.notifId

    /**
     * Creates the low-importance channel only when none exists under CHANNEL_ID, so repeated calls
     * leave an existing channel untouched. A missing NotificationManager, or any thrown error,
     * just ends the call through runCatching.
     */
    internal fun ensureChannel(context: Context) {
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return@runCatching
            val existing = nm.getNotificationChannel(CHANNEL_ID)
            if (existing == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID,
                    "Screen recording",
                    NotificationManager.IMPORTANCE_LOW
                )
                nm.createNotificationChannel(ch)
            }
        }
    }

    /**
     * Ongoing indeterminate progress (max 0, progress 0, indeterminate true) that alerts only
     * once, so reposting under the same id stays silent. finalizeRecording passes the transcribing
     * string as both title and text.
     */
    private fun buildProgressNotification(context: Context, text: String): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.sr_notif_title_transcribing))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(0, 0, true)
            .build()
    }

    /**
     * Segment files are recognised only by the seg_ prefix, so the size sum in finalizeRecording
     * counts every such file in the session directory, whatever its extension.
     */
    private fun isSegmentFile(file: File): Boolean {
        val name = file.name
        return name.startsWith("seg_")
    }

    /**
     * 根据当前网络状态给出状态文案。
     */
    private fun resolveStatusText(context: Context): String {
        // If the network probe throws, the device is treated as online and the online reason text
        // is shown. The second argument to reasonOf is always false here.
        val online = runCatching { NetworkStateProbe.hasValidatedNetwork(context) }.getOrDefault(true)
        val reason = TimeoutPolicy.reasonOf(online, false)
        return context.getString(TimeoutPolicy.reasonTextRes(reason))
    }

    private fun showToastLater(context: Context, text: String) {
        // Posting to the main looper lets this be called from the coroutine running
        // finalizeRecording, whatever thread that is on.
        Handler(Looper.getMainLooper()).post { showToast(context, text) }
    }

    private fun showToast(context: Context, text: String) {
        runCatching {
            // Any exception while creating or showing the toast is swallowed.
            Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG).show()
        }
    }

    private fun errorMessage(
        context: Context,
        error: VideoTranscriber.TranscribeResult.TranscribeFailure,
    ): String {
        // A failure whose message starts with segments_not_uploaded gets the network-busy string.
        // Every other failure goes through SttFailure, mapped from its HTTP error to a user
        // message. The Failed result, the error notification and the error toast all use this
        // text.
        return if (error.message.startsWith("segments_not_uploaded")) {
            context.getString(R.string.sr_error_network_busy)
        } else {
            SttFailure.Companion(null).fromHttpError(error).toUserMessage(context)
        }
    }

    /**
     * 把转写结果和诊断日志组装成 [RecordResult.Done]。
     */
    fun buildTranscriptionLog(
        result: VideoTranscriber.FinalizeResult,
        sessionId: String,
        segmentCount: Int,
        videoSizeMB: String,
        videoSizeBytes: Long,
        dtMs: Long,
        tWaitMs: Long,
        tFinalizeMs: Long
    ): RecordResult.Done {
        // 结构化诊断
        val sb = StringBuilder()
        // Fixed header lines come first, then one line per server timing entry in the map's
        // iteration order.
        sb.appendLine("=== Video Transcription Log (Cloud Run) ===")
        // The timestamp uses the device locale and the moment the log is built, not the session
        // start.
        sb.appendLine("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
        sb.appendLine("Session: $sessionId")
        sb.appendLine("Segments: $segmentCount")
        sb.appendLine("Video size: $videoSizeMB MB ($videoSizeBytes bytes)")
        sb.appendLine("Total (client): ${dtMs}ms")
        sb.appendLine("Wait uploads: ${tWaitMs}ms")
        sb.appendLine("Finalize: ${tFinalizeMs}ms")
        // 服务端返回的 timings 作为附加行
        for ((k, v) in result.timings) {
            sb.appendLine("$k: $v")
        }

        // Done carries the transcript text, the total client time, the summed byte size and the
        // full log; the MB string appears only inside the log.
        return RecordResult.Done(
            result.text,
            dtMs,
            videoSizeBytes,
            sb.toString(),
        )
    }

    /**
     * 按重试次数退避（2000ms × attempt），再最多等 30s 网络恢复。
     */
    suspend fun waitAndWarmUp(context: Context, attempt: Int) {
        // Linear backoff: attempt 1 waits 2 s and attempt 3 waits 6 s, then up to 30 s for a
        // network. Any throwable from awaitNetwork is swallowed, so the next attempt runs whether
        // or not a network appeared.
        delay(2000L * attempt)
        try {
            NetworkStateProbe.awaitNetwork(context, 30_000L)
        } catch (t: Throwable) {
        }
    }

    /**
     * 收尾流程：等分段上传完成、补传缺失分段、调用 finalize 拿转写，
     * 然后按反馈策略发广播、通知、复制到剪贴板或弹 toast。
     */
    suspend fun finalizeRecording(
        context: Context,
        sessionId: String,
        sessionDir: String,
        segmentUploads: List<Job>,
        segmentCount: Int,
        reason: String,
        remainingSegments: Collection<Int>
    ) {
        // The reason argument is logged as trigger; segmentCount and the number of upload jobs are
        // logged as separate fields.
        Analytics.logEvent(
            "screenrec", "finalize_begin", mapOf(
                "session" to sessionId,
                "segs" to segmentCount,
                "jobs" to segmentUploads.size,
                "trigger" to reason
            )
        )

        // The channel has to exist before the progress notify below.
        ensureChannel(context)

        val transcriber = VideoTranscriber.create(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        // startedAt is the reference for totalMs and for the client total in the log, and becomes
        // the history card's start time.
        val startedAt = System.currentTimeMillis()

        // The progress notification uses the same NOTIF_ID as the later done and error
        // notifications, so those replace it.
        if (nm != null) {
            runCatching {
                nm.notify(
                    NOTIF_ID,
                    buildProgressNotification(
                        context,
                        context.getString(R.string.sr_notif_title_transcribing)
                    )
                )
            }
        }

        // 等后台分段上传完成
        val tWaitStart = System.currentTimeMillis()
        // Waits for every background upload job. A failure while joining is only logged, and the
        // flow still goes on to the re-upload step.
        runCatching { joinAll(*segmentUploads.toTypedArray()) }.onFailure {
            Analytics.logEvent("screenrec", "drain_error", mapOf("session" to sessionId, "msg" to (it.message ?: "")))
        }
        // The wait time goes into the uploads_drained event, the success log and the failure
        // details.
        val tWaitMs = System.currentTimeMillis() - tWaitStart
        Analytics.logEvent("screenrec", "uploads_drained", mapOf("session" to sessionId, "waitMs" to tWaitMs, "jobs" to segmentUploads.size))

        val segDir = File(sessionDir)
        // With no remaining segments the retry step is skipped entirely, and finalize receives an
        // empty list.
        val stillNotUploadedSegments = if (remainingSegments.isEmpty()) {
            emptyList()
        } else {
            val remainingList = remainingSegments.toList()
            // The logged segment numbers are sorted; the list handed to the retry keeps the
            // collection's iteration order.
            Analytics.logEvent("screenrec", "seg_dozalivka_begin", mapOf("session" to sessionId, "segs" to remainingList.sorted().toString()))

            // 补传仍缺失的分段，返回最终仍未上传成功的分段
            val notUploaded = RetryPolicy.filterWithRetry(
                items = remainingList,
                onRetry = { _, attempt -> waitAndWarmUp(context, attempt) },
                decide = { segment, attempt ->
                    uploadSegment(transcriber, sessionId, segment, RetryPolicy.segmentFile(segDir, segment), attempt)
                },
            )

            // The list from filterWithRetry, documented above as the segments still not uploaded,
            // is logged and then passed to HttpFinalizeFn. Each attempt uploads the file
            // RetryPolicy.segmentFile gives for that segment, and each retry first goes through
            // waitAndWarmUp with the attempt number.
            Analytics.logEvent("screenrec", "seg_dozalivka_end", mapOf("session" to sessionId, "ostalis" to notUploaded.toString()))
            notUploaded
        }

        var videoSizeBytes = 0L
        // listFiles returns null if segDir is missing or unreadable, in which case the size stays
        // 0. Sizes are read after the re-upload step.
        val segFiles = segDir.listFiles { file -> isSegmentFile(file) }
        segFiles?.forEach { videoSizeBytes += it.length() }

        // Locale.US forces a dot separator: 3,670,016 bytes / 1,048,576 = 3.5, printed as 3.5.
        val videoSizeMB = String.format(Locale.US, "%.1f", videoSizeBytes / (1024.0 * 1024.0))

        Analytics.logEvent("screenrec", "finalize_http_start", mapOf("session" to sessionId))
        val tFinalizeStart = System.currentTimeMillis()

        // The watchdog text is a lambda, so resolveStatusText reads the network state each time
        // the tracker calls it.
        val tracker = VideoTranscriptionTracker(
            store = StoreHistoryWriter(context),
            watchdogText = { resolveStatusText(context) },
        )
        val videoHistoryCard = VideoHistoryCard(
            sessionId,
            sessionDir,
            segmentCount,
            startedAt,
        )
        // Written inside the finalize lambda and read in toOutcome and afterwards; it stays 0 if
        // the finalize lambda never completes normally.
        var tFinalizeMs: Long = 0L

        // The tracker gets the history card and two lambdas: finalize performs the HTTP call, and
        // toOutcome turns its TranscribeResult into a Done or Failed record.
        val transcribeResult = tracker.trackFinalize(
            videoHistoryCard,
            finalize = {
                HttpFinalizeFn(stillNotUploadedSegments, transcriber, sessionId, Ref.LongRef(), tFinalizeStart)().also {
                    // Measured from tFinalizeStart, which was taken before the tracker and card
                    // were built, so this time includes that setup.
                    tFinalizeMs = System.currentTimeMillis() - tFinalizeStart
                }
            },
            toOutcome = { result ->
                when (result) {
                    is VideoTranscriber.TranscribeResult.TranscribeSuccess -> {
                        // The client total is taken here from startedAt, so it spans the wait,
                        // re-upload and finalize phases.
                        buildTranscriptionLog(
                            result.value, sessionId, segmentCount, videoSizeMB, videoSizeBytes,
                            System.currentTimeMillis() - startedAt, tWaitMs, tFinalizeMs
                        )
                    }
                    is VideoTranscriber.TranscribeResult.TranscribeFailure -> {
                        // Failed holds the user message, the byte size, and a multi-line
                        // diagnostic with the raw server message and both timings.
                        RecordResult.Failed(
                            errorMessage(context, result),
                            videoSizeBytes,
                                "Video finalize error: ${result.message}\n" +
                                "Session: $sessionId\n" +
                                "Segments: $segmentCount\n" +
                                "Wait: ${tWaitMs}ms / Finalize: ${tFinalizeMs}ms"
                        )
                    }
                }
            }
        )

        // 按结果与通知权限决定反馈方式
        val notificationsEnabled = runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrDefault(true)
        // The choice depends only on success and on the notification permission; if that
        // permission check throws, notifications are treated as enabled.
        val feedback = RecordFeedbackPolicy.INSTANCE.chooseFeedback(
            transcribeResult is VideoTranscriber.TranscribeResult.TranscribeSuccess,
            notificationsEnabled,
        )
        // setPackage limits the done broadcast to this app's package. It is sent whenever the
        // chosen feedback reports isSuccessful.
        if (feedback.isSuccessful) {
            runCatching {
                context.sendBroadcast(
                    Intent("com.braritec.asrkb.action.VIDEO_TRANSCRIBE_DONE")
                        .setPackage(context.packageName)
                )
            }
        }

        when (transcribeResult) {
            is VideoTranscriber.TranscribeResult.TranscribeSuccess -> {
                val transcript = transcribeResult.value
                val totalMs = System.currentTimeMillis() - startedAt
                // Server timings are stringified and cut to 180 characters for the event.
                Analytics.logEvent("screenrec", "finalize_http_ok", mapOf(
                    "session" to sessionId,
                    "chars" to transcript.chars,
                    "finalizeMs" to tFinalizeMs,
                    "waitMs" to tWaitMs,
                    "totalMs" to totalMs,
                    "segs" to segmentCount,
                    "videoMB" to videoSizeMB,
                    "videoBytes" to videoSizeBytes,
                    "server" to transcript.timings.toString().take(180)
                ))

                // A thrown error while saving the transcript is ignored, so the notification and
                // clipboard steps still run.
                runCatching {
                    ClientSettings.saveTranscript(
                        transcript.text,
                        "clipboard_notification",
                        true,
                        "video_notification_copy",
                        true,
                        false
                    )
                }

                // 完成通知，带复制按钮
                runCatching {
                    // Explicit intent to VideoCopyReceiver carrying the full text and the
                    // notification id.
                    val tapIntent = Intent("com.braritec.asrkb.action.COPY_VIDEO_TRANSCRIPTION").apply {
                        setClass(context, VideoCopyReceiver::class.java)
                        putExtra("text", transcript.text)
                        putExtra("notif_id", NOTIF_ID)
                    }
                    // NOTIF_ID doubles as the request code. FLAG_UPDATE_CURRENT replaces the
                    // extras of an earlier matching pending intent, so the copy button carries the
                    // newest transcript.
                    val pi = PendingIntent.getBroadcast(context, NOTIF_ID, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    // The collapsed view shows the first 100 characters and the expanded view the
                    // first 500. The copy action still carries the whole text.
                    val previewText = transcript.text.take(500)
                    // Auto-cancel is off, so tapping the notification body does not dismiss it.
                    val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.sr_notif_title_transcribe_done))
                        .setContentText(transcript.text.take(100))
                        .setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(previewText)
                        )
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(false)
                        .addAction(0, context.getString(R.string.floating_asr_copy), pi)
                        .build()

                    if (nm != null) {
                        nm.notify(NOTIF_ID, notif)
                    }
                }.onFailure { t ->
                    Analytics.logEvent("screenrec", "done_notif_error", mapOf("msg" to (t.message ?: "")))
                }

                // 策略要求时复制到剪贴板并弹 toast
                if (feedback == RecordFeedbackPolicy.FeedbackChannel.BUFER_I_TOST) {
                    // Copy and toast happen only for BUFER_I_TOST. The done_no_notif event is
                    // logged for that channel even when copying failed.
                    runCatching {
                        // If the service is not a ClipboardManager, as? yields null and the copy
                        // is skipped, but the toast is still posted.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        clipboard?.setPrimaryClip(ClipData.newPlainText("Video Transcription", transcript.text))
                        showToastLater(context, context.getString(R.string.sr_toast_copied))
                    }.onFailure { t ->
                        Analytics.logEvent("screenrec", "done_copy_error", mapOf("msg" to (t.message ?: "")))
                    }
                    Analytics.logEvent("screenrec", "done_no_notif", mapOf("session" to sessionId))
                }

                runCatching {
                    // Upload start runs after the success feedback, and its failures are
                    // swallowed.
                    ClientSettings.startUploads(context)
                }
            }
            is VideoTranscriber.TranscribeResult.TranscribeFailure -> {
                val result = transcribeResult
                Analytics.logEvent("screenrec", "finalize_http_error", mapOf(
                    "session" to sessionId,
                    "code" to result.httpCode,
                    "msg" to result.message.take(200),
                    "finalizeMs" to tFinalizeMs,
                    "waitMs" to tWaitMs
                ))

                // 错误通知；策略要求时再弹 toast
                runCatching {
                    // The title comes from failure.code used as a string resource, and the body
                    // reuses errorMessage cut to 200 characters. Unlike the done notification,
                    // this one auto-cancels.
                    val failure = SttFailure.Companion(null).fromHttpError(result)
                    val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(context.getString(failure.code))
                        .setContentText(errorMessage(context, result).take(200))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .build()

                    if (nm != null) {
                        nm.notify(NOTIF_ID, notif)
                    }
                    // Only OSHIBKA_TOST adds a toast. It sits in the same runCatching, so an
                    // exception while building or posting the notification also skips the toast.
                    if (feedback == RecordFeedbackPolicy.FeedbackChannel.OSHIBKA_TOST) {
                        showToastLater(context, errorMessage(context, result).take(200))
                    }
                }

                runCatching {
                    // On failure init runs before startUploads, each in its own runCatching, so an
                    // error in one does not stop the other.
                    ClientSettings.init(context)
                }
                runCatching {
                    ClientSettings.startUploads(context)
                }
            }
        }

        runCatching {
            // Runs after both outcomes as the last step.
            ClientSettings.uploadVideoDebugAsync(context)
        }
    }

    /**
     * 上传单个分段并记录结果；文件缺失或为空时直接放弃（BROSIT），
     * 失败时经 [RetryPolicy.decideRetry] 按状态码决定是否重试。
     */
    suspend fun uploadSegment(
        transcriber: VideoTranscriber,
        sessionId: String,
        segment: Int,
        file: File,
        attempt: Int
    ): RetryPolicy.RetryDecision {
        // A missing or zero-length file returns BROSIT at once without a network call, logged with
        // code 0 and file_missing.
        if (!file.exists() || file.length() == 0L) {
            Analytics.logEvent("screenrec", "seg_upload_fail", mapOf(
                "session" to sessionId, "seg" to segment, "attempt" to attempt, "code" to 0, "msg" to "file_missing"
            ))
            return RetryPolicy.RetryDecision.BROSIT
        }

        // Success carries the uploaded byte count and upload time, both logged with the attempt
        // number.
        return when (val result = transcriber.uploadSegment(sessionId, segment, file)) {
            is VideoTranscriber.TranscribeResult.TranscribeSuccess -> {
                val segResult = result.value
                Analytics.logEvent("screenrec", "seg_upload_ok", mapOf(
                    "session" to sessionId,
                    "seg" to segment,
                    "attempt" to attempt,
                    "bytes" to segResult.bytes,
                    "ms" to segResult.uploadMs
                ))
                // Every successful upload returns DOLETEL.
                RetryPolicy.RetryDecision.DOLETEL
            }
            is VideoTranscriber.TranscribeResult.TranscribeFailure -> {
                Analytics.logEvent("screenrec", "seg_upload_fail", mapOf(
                    "session" to sessionId, "seg" to segment, "attempt" to attempt,
                    "code" to result.httpCode, "msg" to result.message.take(160)
                ))
                // Failures leave the decision to RetryPolicy.decideRetry based only on the HTTP
                // status; the message is cut to 160 characters for the event.
                RetryPolicy.decideRetry(status = result.httpCode)
            }
        }
    }

}
