package app.queue

import analytics.Analytics
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.view.inputmethod.InputConnection
import app.notify.LastResultNotifier
import app.notify.LateResultNotifier
import app.notify.QuotaNotifier
import app.notify.ResultState
import asr.ErrorText
import asr.FallbackWarmer
import asr.ParallelAsrEngine
import asr.RecognitionListener
import asr.StageGate
import asr.TimeoutPolicy
import com.braritec.asrkb.R
import com.braritec.asrkb.ime.AsrErrorRecordFactory
import com.braritec.asrkb.ime.KeyboardState
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.store.AudioCatalog
import com.braritec.asrkb.store.HistoryMaintenance
import com.braritec.asrkb.store.RecordSource
import com.braritec.asrkb.transcribe.TranscriptionDiagnostics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * The voice keyboard's recognition sessions. Each recording (start/stop) streams its microphone
 * audio to the live server (ParallelAsrEngine); after the stop the keyboard is free for the next
 * one while the result is awaited. Results go into the field in the order the recordings were
 * stopped (InsertionOrderQueue: a result waits while an earlier stopped recording is still without
 * one), each insert is read back and checked (insertVerify), and errors become FAILED history
 * records that the retry scheduler may pick up. Results from the background transcription service
 * join the same order while an editor is open (InserterQueue). All state changes run on the main
 * thread.
 */
class AsrSessionManager(
    private val context: Context,
    private val settings: AsrSettings,
    private val connectionProvider: () -> InputConnection?,
    private val onState: (KeyboardState) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Main.immediate runs launches made on the main thread at once, up to their first suspension.
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val store = AsrHistoryStore(context)
    private val engines = EngineRegistry()
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private var focusRequest: AudioFocusRequest? = null

    /** Live recognition plus the stopped recordings still waiting for a result (flagged slots). */
    val sessionState = RecognitionSession()
    /**
     * Reset to Idle at each start. insert() reads it to keep an error message on the status line.
     */
    val stateHolder = AtomicReference<RecognitionOutcome>(RecognitionOutcome.Idle.instance)
    var audioStartUptime = 0L
        private set
    var audioDurationMs = 0L
        private set
    /** The recording whose result came before its stop; its stop time is not marked. */
    var pendingTag: Any? = null
        private set

    private var current: Request? = null
    private var stopping: Request? = null
    /**
     * Read in onFinal before the hop to the main thread. It holds the duration last reported by
     * any request.
     */
    @Volatile private var lastRequestMs = 0L

    /**
     * A result is held while some stopped recording that is still awaiting its result has an
     * earlier slot time.
     */
    private val insertionQueue = InsertionOrderQueue(
        onInsert = { text, recordId, _ -> insert(recordId, text) },
        isStillPending = { createdAt, _ -> sessionState.hasFlaggedSlotBefore(createdAt) },
    )
    /**
     * A stop time of zero or less is replaced by the current time as the ordering time.
     */
    private val inserter: (String, String, Long) -> Unit = { recordId, text, stopMs ->
        scope.launch { insertionQueue.enqueue(recordId, text, if (stopMs > 0) stopMs else System.currentTimeMillis(), scope) }
    }

    private inner class Request(val recordId: String, val startedAt: Long) : RecognitionListener {
        val engine = ParallelAsrEngine(context, scope, settings, this, RequestDurationHandler(this@AsrSessionManager))
        val delivery = DeliveryState()
        val pcm = ByteArrayOutputStream()
        /**
         * Cleared on the main thread and polled by the capture loop on an IO thread.
         */
        @Volatile var capturing = true
        var capture: Job? = null
        /** The stop's work: the capture's end, the saved recording, the "stop" to the server. */
        var finishing: Job? = null
        var stopMs = 0L
        var audioMs = 0L
        var audioPath: String? = null

        override fun onFinal(text: String) {
            // Captured before the launch, so the value cannot be one a later request set while
            // this block waited for the main thread.
            val procMs = lastRequestMs
            scope.launch { finished(this@Request, text, procMs) }
        }

        override fun onError(message: String) {
            scope.launch { failed(this@Request, message) }
        }
    }

    /**
     * Only one recording at a time: start() returns early while current is set.
     */
    fun isRecording(): Boolean = current != null

    /** No recording and no result awaited. */
    fun isIdle(): Boolean = current == null && engines.isEmpty()

    /** Inserts every queued result now, without waiting for earlier recordings. */
    fun flushPending() = insertionQueue.flushAll(scope)

    fun contextOf(): Context = context

    fun managerLabel(): String = "ime"

    fun setAudioStart(uptimeMs: Long) {
        audioStartUptime = uptimeMs
    }

    fun setAudioDuration(durationMs: Long) {
        audioDurationMs = durationMs
    }

    /** The stopped recording's audio length, kept for its history record. */
    fun recordDuration(durationMs: Long) {
        // stopping is set only from stop() until onStopped returns. A duration reported outside
        // that window is only logged.
        stopping?.audioMs = durationMs
        Analytics.logEvent("asr", "audio_duration", mapOf("ms" to durationMs, "mgr" to managerLabel()))
    }

    /** Time from a stop to its final text. */
    fun onRequestDuration(durationMs: Long) {
        lastRequestMs = durationMs
        Analytics.logEvent("asr", "request_duration", mapOf("ms" to durationMs, "mgr" to managerLabel()))
    }

    fun abandonAudioFocusIfNeeded() {
        focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    /** An editor is open: background results may go into it. */
    fun attach() {
        InserterQueue.register(inserter)
        FallbackWarmer.warmHealth(context, scope, settings)
    }

    /** The editor closes: a recording ends, and results still queued after a grace time are notified. */
    fun detach() {
        stop()
        InserterQueue.unregister(inserter)
        // Anything still awaited gets RELEASE_GRACE_MS (5 s) before delayedRelease.
        if (!isIdle()) scope.launch { delayedRelease(this@AsrSessionManager, RELEASE_GRACE_MS, 0L) }
    }

    fun release() {
        InserterQueue.unregister(inserter)
        current?.capturing = false
        current = null
        // Engines are cancelled before scope.cancel(), which also ends the capture coroutine;
        // capture's finally releases the microphone.
        engines.getEngines().forEach { (it as ParallelAsrEngine).cancel() }
        engines.clear()
        abandonAudioFocusIfNeeded()
        scope.cancel()
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // A second start while recording is ignored.
        if (current != null) return
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            onStatus(context.getString(R.string.permission_missing))
            return
        }
        val record = openMic()
        if (record == null) {
            onStatus(context.getString(R.string.asr_status_error, context.getString(R.string.asr_mic_unavailable)))
            return
        }
        // The random id serves as the history record id and the name of the saved WAV.
        val req = Request(UUID.randomUUID().toString(), System.currentTimeMillis())
        current = req
        // Registered before the engine starts, so isIdle() is false from here on.
        engines.register(req, req.engine)
        sessionState.beginSession(req)
        sessionState.setRecordId(req.recordId)
        stateHolder.set(RecognitionOutcome.Idle.instance)
        setAudioStart(SystemClock.uptimeMillis())
        setAudioDuration(0L)
        // The focus result is not checked; the recording starts either way.
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).build()
            .also { audioManager?.requestAudioFocus(it) }
        req.engine.start()
        req.capture = scope.launch(Dispatchers.IO) {
            // A failed microphone read goes through onError like a server error, which ends the
            // recording in failed().
            capture(record, req.pcm, { req.capturing }, req.engine.forwarder) { req.onError("mic_unavailable") }
        }
        onState(KeyboardState.Recording)
        onStatus(context.getString(R.string.asr_status_listening))
    }

    /** Ends the recording; its result is awaited while the keyboard is free again. */
    fun stop() {
        val req = current ?: return
        // Cleared first, so a second stop() returns at once and failed() no longer treats this
        // request as recording.
        current = null
        req.capturing = false
        req.stopMs = System.currentTimeMillis()
        stopping = req
        // The steps run in order: the slot is archived, capture is joined so that pcm is complete
        // and every frame has been forwarded, the WAV is saved, and only then is the server told
        // to stop.
        req.finishing = scope.launch {
            onStopped(this@AsrSessionManager, req)
            stopping = null
            pendingTag = null
            if (sessionState.isActiveEngine(req)) sessionState.archiveToSlot(req)
            req.capture?.join()
            req.audioPath = withContext(Dispatchers.IO) {
                runCatching { AudioCatalog.saveWav(context, req.recordId, req.pcm.toByteArray()).path }.getOrNull()
            }
            req.engine.stop()
        }
        // Results held for earlier recordings are forced out after ORDER_WAIT_MS (60 s).
        scope.launch { delayedStop(this@AsrSessionManager, ORDER_WAIT_MS, req.recordId) }
        scope.launch { showWaitStages(req) }
        onState(KeyboardState.Idle)
        showRestStatus()
    }

    private fun finished(req: Request, text: String, procMs: Long) {
        engines.unregisterOwner(req)
        // Only the first delivery counts; a repeated final is dropped.
        if (!req.delivery.markDelivered()) return
        // A final that comes while this request is still recording becomes pendingTag; stop()'s
        // finishing clears it.
        if (current === req) pendingTag = req
        // The slot's creation time sets the result's place in the order. With no slot, or a time
        // of 0, the current time is used.
        val slot = sessionState.removeSlot(req)
        stateHolder.set(RecognitionOutcome.Finished.instance)
        val now = System.currentTimeMillis()
        store.addRecord(
            AsrHistoryRecord(
                id = req.recordId, timestamp = req.startedAt, text = text, vendorId = settings.provider.id,
                audioMs = req.audioMs, procMs = procMs, totalMs = now - req.startedAt,
                source = RecordSource.IME_SOURCE.toString(), charCount = text.length,
                audioFileBytes = req.pcm.size().toLong(), recordStartedAt = req.startedAt, recordStoppedAt = req.stopMs,
                finalResultAt = now, audioFilePath = req.audioPath, status = AsrHistoryStore.TranscriptionStatus.DONE,
            )
        )
        HistoryMaintenance.onTranscriptionSucceeded(context)
        // A blank result is still stored in history but inserts nothing.
        if (text.isBlank()) showRestStatus()
        else insertionQueue.enqueue(req.recordId, text, slot?.createdAt?.takeIf { it > 0 } ?: now, scope)
    }

    private suspend fun failed(req: Request, message: String) {
        // Unregistering ends showWaitStages and lets isIdle() turn true.
        engines.unregisterOwner(req)
        if (current === req) {
            // An error while recording ends the recording.
            sessionState.markPendingEngine(req)
            // Runs before the join below, because stop() is what starts finishing.
            stop()
        }
        // The record keeps the recording, so a retry can send it again.
        req.finishing?.join()
        // The join has already run, so the error record gets the saved audio path.
        sessionState.removeSlot(req)
        stateHolder.set(RecognitionOutcome.Error(message))
        val text = ErrorText.reasonMessage(context, message)
        store.addRecord(
            AsrErrorRecordFactory.INSTANCE.createErrorRecord(
                req.recordId, req.startedAt, text, req.audioPath, settings.provider.id, req.audioMs, "", ""
            )
        )
        TranscriptionDiagnostics.noteFailure(context, req.recordId, message)
        QuotaNotifier.INSTANCE.showIfLimit(context, message)
        HistoryMaintenance.broadcastHistoryChanged(context)
        onStatus(context.getString(R.string.asr_status_error, text))
    }

    /** While [req] waits for its text and nothing records, the status line names the wait's stage. */
    private suspend fun showWaitStages(req: Request) {
        // The gate is given the recording's length in ms.
        val gate = StageGate(req.stopMs - req.startedAt)
        while (true) {
            delay(1_000)
            // The loop's only exit: the engine was unregistered by finished() or failed().
            if (req.engine !in engines.getEngines()) return
            // A null stage leaves the status as it is. The second argument says whether a new
            // recording is running.
            val stage = gate.advance(System.currentTimeMillis() - req.stopMs, current != null) ?: continue
            onStatus(context.getString(TimeoutPolicy.stageLabelRes(stage)))
        }
    }

    /** Writes a result at the cursor (after a space when it follows text) and checks it 200 ms later. */
    private fun insert(recordId: String, text: String) {
        val ic = connectionProvider()
        if (ic == null) {
            // With no editor connection, the result is shown as a late-result notification
            // instead.
            LateResultNotifier.INSTANCE.showLateResult(context, recordId, text, ResultState.POZDNIY)
            return
        }
        onState(KeyboardState.Committing)
        // One character is enough to decide on the leading space.
        val before = ic.getTextBeforeCursor(1, 0)
        // Example: after "abc", "hi" goes in as " hi"; after a space, or with nothing before it,
        // as "hi".
        val toInsert = separated(before, text)
        ic.commitText(toInsert, 1)
        LastResultNotifier.INSTANCE.postLastResult(context, text, ResultState.VSTAVLEN_SAM)
        store.updateRecord(recordId) { it.copy(insertedAt = System.currentTimeMillis()) }
        // The read-back check compares the last 24 characters of the trimmed insert.
        val tail = toInsert.trim().takeLast(VERIFY_TAIL)
        scope.launch {
            insertVerify(this@AsrSessionManager, ic, System.currentTimeMillis(), tail, toInsert, recordId, toInsert.length, null)
        }
        // Leaves Committing for whichever state matches the recording now.
        onState(if (current != null) KeyboardState.Recording else KeyboardState.Idle)
        // An earlier error's message stays on the status line.
        if (stateHolder.get() !is RecognitionOutcome.Error) showRestStatus()
    }

    private fun showRestStatus() = onStatus(
        when {
            current != null -> context.getString(R.string.asr_status_listening)
            !engines.isEmpty() -> context.getString(R.string.asr_status_recognizing)
            else -> ""
        }
    )

    companion object {
        /** 20 ms of 16 kHz mono 16-bit audio. */
        private const val FRAME_BYTES = 640
        /** After a stop, results still held for earlier recordings are forced out after this. */
        private const val ORDER_WAIT_MS = 60_000L
        private const val RELEASE_GRACE_MS = 5_000L
        private const val VERIFY_TAIL = 24

        /** The microphone for speech (16 kHz mono 16-bit), used by the keyboard and the floating ball; null when unavailable. */
        @SuppressLint("MissingPermission")
        fun openMic(): AudioRecord? {
            // Four frames are 2560 bytes; the larger of that and the platform minimum is used.
            val size = maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 4)
            val record = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            // On a failed init the record is released here, and the caller gets null.
            if (record.state == AudioRecord.STATE_INITIALIZED) return record
            record.release()
            return null
        }

        /** Reads [record] in 20 ms frames while [capturing], into [pcm] and [out]; [onError] when reading fails. Releases it. */
        suspend fun capture(record: AudioRecord, pcm: ByteArrayOutputStream, capturing: () -> Boolean, out: FlowCollector<ByteArray>, onError: () -> Unit) {
            // 640 bytes = 320 samples = 20 ms at 16 kHz.
            val buf = ByteArray(FRAME_BYTES)
            try {
                record.startRecording()
                flow {
                    while (capturing()) {
                        val n = record.read(buf, 0, buf.size)
                        // Each frame is copied because buf is reused. A read of zero or less waits
                        // 10 ms and reads again; only capturing turning false ends the loop.
                        if (n > 0) buf.copyOf(n).also { pcm.write(it) }.let { emit(it) } else delay(10)
                    }
                }.collect(out)
            } catch (t: Throwable) {
                // Cancellation is rethrown so that it is not reported as a microphone error;
                // finally still runs.
                if (t is CancellationException) throw t
                onError()
            } finally {
                // AudioRecord.stop() throws IllegalStateException when recording never started,
                // and the catch lets release() still run.
                runCatching { record.stop() }
                record.release()
            }
        }

        /** [text] as it goes in after [before]: after a space when it follows text (also AsrAccessibilityService). */
        fun separated(before: CharSequence?, text: String): String =
            if (before.isNullOrEmpty() || before.last().isWhitespace()) text else " $text"

        /** The text before the cursor, enough to hold [text]; null when it cannot be read. */
        fun readBack(connection: InputConnection?, text: String): CharSequence? =
            runCatching { connection?.getTextBeforeCursor(text.length + VERIFY_TAIL, 0) }.getOrNull()

        /** The verdict on a read-back (VerdictChecker.classifyVerdict): [expectedText] is the inserted tail. */
        fun verifyResult(expectedText: String?, expectedLen: Int?, back: CharSequence?): String =
            VerdictChecker.classifyVerdict(expectedText.orEmpty(), back, expectedLen)
    }
}
