package asr;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import d4.p_2;
import m4.StringsKt;
import p3.TuplesKt;
import q3.MapsKt;

// Forwards to the target until the first terminal event (result or error); later ones are only logged.
public final class SingleTerminalSink implements RecognitionListener.Callback {
    private final RecognitionListener.Callback target;
    private final p_2 log;
    private final AtomicBoolean terminated;

    public SingleTerminalSink(RecognitionListener.Callback target, p_2 log) {
        e4.Intrinsics.checkNotNullParameter(target, "target");
        e4.Intrinsics.checkNotNullParameter(log, "log");
        this.target = target;
        this.log = log;
        this.terminated = new AtomicBoolean(false);
    }

    @Override
    public void onResult(String text) {
        e4.Intrinsics.checkNotNullParameter(text, "text");
        // compareAndSet lets exactly one of onResult and onError through, even when called from
        // several threads.
        if (terminated.compareAndSet(false, true)) {
            target.onResult(text);
        } else {
            // Only the text length is logged, not the text itself.
            log.h("terminal_ignored", MapsKt.k(TuplesKt.to("kind", "final"), TuplesKt.to("chars", text.length())));
        }
    }

    @Override
    public void onError(String message) {
        e4.Intrinsics.checkNotNullParameter(message, "message");
        if (terminated.compareAndSet(false, true)) {
            target.onError(message);
        } else {
            log.h("terminal_ignored", MapsKt.k(TuplesKt.to("kind", "error"), TuplesKt.to("message", StringsKt.d1(message, 80))));
        }
    }

    @Override
    public void onStart() {
        // Dropped once terminated. The check is not atomic with termination, so one may still slip
        // through during a concurrent terminal call.
        if (!terminated.get()) target.onStart();
    }

    @Override
    public void onAmplitude(float rms) {
        if (!terminated.get()) target.onAmplitude(rms);
    }

    @Override
    public void onStage(String stage, Map data) {
        e4.Intrinsics.checkNotNullParameter(stage, "stage");
        e4.Intrinsics.checkNotNullParameter(data, "data");
        if (!terminated.get()) target.onStage(stage, data);
    }

    public final boolean isTerminated() {
        return terminated.get();
    }
}
