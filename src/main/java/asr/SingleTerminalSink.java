/*
 * Wraps a recognition callback around one shared atomic flag, which is set by the first terminal
 * call, onFinal or onError. After that, repeat terminal calls go to the log function as
 * terminal_ignored events. The non-terminal onStart, onAmplitude and onStage calls are dropped
 * rather than logged.
 */
package asr;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

// Forwards to the target until the first terminal event (result or error); later ones are only logged.
public final class SingleTerminalSink implements RecognitionListener.Callback {
    private final RecognitionListener.Callback target;
    /**
     * Takes an event name and a map of details, and is used only for ignored terminal events.
     */
    private final Function2 log;
    private final AtomicBoolean terminated;

    public SingleTerminalSink(RecognitionListener.Callback target, Function2 log) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(target, "target");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(log, "log");
        this.target = target;
        this.log = log;
        this.terminated = new AtomicBoolean(false);
    }

    @Override
    public void onFinal(String text) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "text");
        // compareAndSet lets exactly one of onFinal and onError through, even when called from
        // several threads.
        if (terminated.compareAndSet(false, true)) {
            target.onFinal(text);
        } else {
            // Logs only the length of the text, not the text itself.
            log.invoke("terminal_ignored", MapsKt.mapOf(TuplesKt.to("kind", "final"), TuplesKt.to("chars", text.length())));
        }
    }

    @Override
    public void onError(String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        if (terminated.compareAndSet(false, true)) {
            target.onError(message);
        } else {
            // Only the first 80 characters of the message are logged.
            log.invoke("terminal_ignored", MapsKt.mapOf(TuplesKt.to("kind", "error"), TuplesKt.to("message", StringsKt.take(message, 80))));
        }
    }

    @Override
    public void onStart() {
        // Non-terminal events read the flag without setting it, so one racing with a terminal call
        // can still reach the target just after it.
        if (!terminated.get()) target.onStart();
    }

    @Override
    public void onAmplitude(float rms) {
        if (!terminated.get()) target.onAmplitude(rms);
    }

    @Override
    public void onStage(String stage, Map data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(stage, "stage");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        if (!terminated.get()) target.onStage(stage, data);
    }

    /**
     * True once onFinal or onError has been passed through to the target.
     */
    public final boolean isTerminated() {
        return terminated.get();
    }
}
