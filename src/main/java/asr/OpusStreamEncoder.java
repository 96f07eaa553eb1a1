/*
 * Encodes 16-bit PCM into Opus packets with a platform MediaCodec encoder, cutting the input into
 * 20 ms frames. Callers get an instance from Factory.create and feed PCM through encode, which
 * keeps any partial frame pending. They then call flush once to pad and submit the remainder with
 * end of stream and collect the last packets, and finally call release. The public steps that
 * touch the codec are synchronized, and after release encode and flush return empty lists. The
 * first codec-config output is kept for getCodecConfig, while other non-empty outputs are returned
 * as packets.
 */
package asr;

import android.media.MediaCodec;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.CollectionsKt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class OpusStreamEncoder {
    public static final Factory Companion = new Factory(null);
    private final MediaCodec codec;
    private final int sampleRate;
    private final int channels;
    /**
     * Two bytes per sample times the channel count, so 2 for mono and 4 for stereo.
     */
    private final int bytesPerSampleFrame;
    private final int samplesPerFrame;
    /**
     * Bytes in one 20 ms frame; at 16000 Hz mono that is 320 samples times 2, which is 640 bytes.
     */
    private final int frameByteSize;
    /**
     * Holds the PCM left over between encode calls, always shorter than one frame.
     */
    private final ByteArrayOutputStream pending;
    private final MediaCodec.BufferInfo bufferInfo;

    /**
     * Volatile because getCodecConfig reads it without holding the monitor; it is written once,
     * from the first config buffer.
     */
    private volatile byte[] codecConfig;
    /**
     * Set once end of stream has been queued on the input side, so signalEndOfStream does not
     * queue it twice.
     */
    private boolean inputEnded;
    /** Set once drainOutput has seen the end-of-stream buffer. */
    private boolean outputEnded;
    /**
     * Set only by release; it makes encode, flush and a second release return at once.
     */
    private boolean finished;
    /**
     * Timestamp for the next queued input, advanced by the duration of each queued buffer.
     */
    private long presentationUs;

    public OpusStreamEncoder(MediaCodec codec, int sampleRate, int channels, DefaultConstructorMarker marker) {
        this(codec, sampleRate, channels);
    }

    private OpusStreamEncoder(MediaCodec codec, int sampleRate, int channels) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bytesPerSampleFrame = channels * 2;
        // Integer division truncates, so at 11025 Hz a frame is 220 samples rather than 220.5.
        this.samplesPerFrame = sampleRate / 50;
        this.frameByteSize = samplesPerFrame * bytesPerSampleFrame;
        this.pending = new ByteArrayOutputStream();
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    // Encodes PCM as it arrives, in 20 ms frames; a partial frame stays pending.
    public synchronized List<byte[]> encode(byte[] pcm) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pcm, "pcm");
        var out = new ArrayList<byte[]>();
        // Returns an empty list once released, and also for empty input, without touching the
        // codec.
        if (finished) return CollectionsKt.emptyList();
        if (pcm.length == 0) return CollectionsKt.emptyList();
        try {
            // Pending bytes are joined with the new input so a frame can span calls; for example,
            // 600 pending plus 100 new bytes at 640-byte frames gives one frame and carries 60
            // bytes over.
            pending.write(pcm);
            var all = pending.toByteArray();
            pending.reset();
            int offset = 0;
            while (all.length - offset >= frameByteSize) {
                queueInput(all, offset, frameByteSize, false);
                offset += frameByteSize;
                // Drains after each queued frame, so ready packets are collected and their output
                // buffers are handed back to the codec.
                drainOutput(out);
            }
            if (offset < all.length) {
                pending.write(all, offset, all.length - offset);
            }
        } catch (Throwable t) {
            android.util.Log.w("StreamingOpusEnc", "encode failed: " + t.getMessage());
        }
        return out;
    }

    // Flushes the remaining PCM (padded to a full frame) and signals end of stream.
    public synchronized List<byte[]> flush() {
        var out = new ArrayList<byte[]>();
        if (finished) return CollectionsKt.emptyList();
        try {
            var all = pending.toByteArray();
            pending.reset();
            if (all.length == 0) {
                all = new byte[0];
            } else if (all.length < frameByteSize) {
                all = java.util.Arrays.copyOf(all, frameByteSize);
            }
            // With nothing pending, end of stream goes out in an empty input buffer; otherwise it
            // is carried on the last padded frame.
            if (all.length == 0) {
                signalEndOfStream();
            } else {
                // encode leaves less than one frame pending, so after padding the length here is
                // exactly one frame.
                queueInput(all, 0, Math.min(all.length, frameByteSize), true);
            }
            // Draining stops at the end-of-stream buffer or after 500 ms; a pass with no frame
            // yet polls again, as the encoder may not have produced its last frames.
            long deadline = System.currentTimeMillis() + 500L;
            while (System.currentTimeMillis() < deadline) {
                // Polling does not sleep, because drainOutput dequeues with a zero timeout;
                // packets met in the end-of-stream pass are added before it returns false.
                if (!drainOutput(out) && outputEnded) break;
            }
        } catch (Throwable t) {
            android.util.Log.w("StreamingOpusEnc", "drain failed: " + t.getMessage());
        }
        return out;
    }

    /**
     * Returns null until the encoder has emitted its codec-config buffer.
     */
    public byte[] getCodecConfig() { return codecConfig; }

    /**
     * Stop and release are tried separately, so a failing stop still lets release run.
     */
    public synchronized void release() {
        if (finished) return;
        finished = true;
        try { codec.stop(); } catch (Throwable ignored) {}
        try { codec.release(); } catch (Throwable ignored) {}
    }

    /**
     * Takes every output buffer that is ready right now and returns true if any packet was added,
     * but returns false as soon as it meets the end-of-stream buffer, after setting outputEnded.
     */
    private boolean drainOutput(java.util.List<byte[]> out) {
        boolean got = false;
        while (true) {
            int idx = codec.dequeueOutputBuffer(bufferInfo, 0);
            // A negative index means no buffer is ready, or a format or buffer change notice;
            // either one ends this pass.
            if (idx < 0) break;
            boolean isFormat = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            boolean isEos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            ByteBuffer buf = codec.getOutputBuffer(idx);
            // Only the first config buffer is copied; later config buffers are released without
            // being kept or returned.
            if (buf != null && bufferInfo.size > 0 && isFormat && codecConfig == null) {
                byte[] copy = new byte[bufferInfo.size];
                buf.position(bufferInfo.offset);
                buf.get(copy, 0, bufferInfo.size);
                codecConfig = copy;
                buf.position(bufferInfo.offset);
            }
            if (buf != null && bufferInfo.size > 0 && !isFormat) {
                byte[] frame = new byte[bufferInfo.size];
                buf.position(bufferInfo.offset);
                buf.get(frame, 0, bufferInfo.size);
                out.add(frame);
                got = true;
            }
            // Each dequeued buffer is handed back, config and end-of-stream ones included, so the
            // codec does not run out of output buffers.
            codec.releaseOutputBuffer(idx, false);
            if (isEos) {
                outputEnded = true;
                return false;
            }
        }
        return got;
    }

    private void queueInput(byte[] bytes, int offset, int length, boolean endOfStream) {
        // The timeout is in microseconds, so this waits up to 8 ms for a free input buffer.
        int idx = codec.dequeueInputBuffer(8_000);
        // When no buffer comes back, the data is not queued and the timestamp does not advance.
        if (idx < 0) return;
        ByteBuffer buf = codec.getInputBuffer(idx);
        if (buf == null) return;
        buf.clear();
        buf.put(bytes, offset, length);
        int flags = endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
        codec.queueInputBuffer(idx, 0, length, presentationUs, flags);
        long sampleFrames = (long) length / bytesPerSampleFrame;
        // Duration of the buffer: 640 bytes of mono at 16000 Hz is 320 samples, and 320 * 1000000
        // / 16000 = 20000 us.
        long frameUs = sampleFrames * 1_000_000L / sampleRate;
        presentationUs += frameUs;
        if (endOfStream) inputEnded = true;
    }

    private void signalEndOfStream() {
        if (inputEnded) return;
        int idx = codec.dequeueInputBuffer(8_000);
        // If no input buffer frees up within 8 ms, end of stream is not queued and inputEnded
        // stays false.
        if (idx >= 0) {
            codec.queueInputBuffer(idx, 0, 0, presentationUs,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputEnded = true;
        }
    }

    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        private Factory() {}

        // Streaming Opus encoder factory.
        public static OpusStreamEncoder create$default(
                Factory f, int sr, int ch, int br, int mask, Object o) {
            // Mask bits 1, 2 and 4 give omitted arguments the defaults 16000 Hz, mono and 24000
            // bit/s.
            if ((mask & 1) != 0) sr = 16_000;
            if ((mask & 2) != 0) ch = 1;
            if ((mask & 4) != 0) br = 24_000;
            return f.create(sr, ch, br);
        }

        public OpusStreamEncoder create(int sampleRate, int channels, int bitRate) {
            // Below API level 29 it returns null without trying to create a codec, so callers must
            // handle null.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return null;
            MediaCodec codec = null;
            // Any throw from format setup, creation, configure or start is logged and turns into a
            // null result.
            try {
                android.media.MediaFormat fmt = android.media.MediaFormat.createAudioFormat(
                        "audio/opus", sampleRate, channels);
                fmt.setInteger(android.media.MediaFormat.KEY_BIT_RATE, bitRate);
                fmt.setInteger(android.media.MediaFormat.KEY_AAC_PROFILE, 2);
                // Input buffers are requested at 65536 bytes, far above one frame (640 bytes at
                // the defaults).
                fmt.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, 65_536);
                codec = MediaCodec.createEncoderByType("audio/opus");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(codec, "createEncoderByType(...)");
                codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                return new OpusStreamEncoder(codec, sampleRate, channels, null);
            } catch (Throwable t) {
                android.util.Log.w("StreamingOpusEnc", "create failed: " + t.getMessage());
                // A codec that was created but not accepted is released, or its native resources
                // leak.
                if (codec != null) { try { codec.release(); } catch (Throwable ignored) {} }
                return null;
            }
        }

        // Number of 20 ms frames needed for the given PCM byte count, rounded up.
        public int countFrames(int pcmBytes, int sampleRate, int channels) {
            if (pcmBytes <= 0) return 0;
            int bytesPerSampleFrame = channels * 2;
            int samplesPerFrame = sampleRate / 50;
            int frameByteSize = samplesPerFrame * bytesPerSampleFrame;
            // A non-positive frame size, for example with a sample rate under 50 or zero channels,
            // gives 0 instead of dividing by zero.
            if (frameByteSize <= 0) return 0;
            int whole = pcmBytes / frameByteSize;
            int rem = pcmBytes % frameByteSize;
            // For example, 1000 bytes at 16000 Hz mono makes 640-byte frames: one whole frame plus
            // a 360-byte remainder, so 2.
            return whole + (rem > 0 ? 1 : 0);
        }

        public static int countFrames$default(Factory f, int pcmBytes, int sampleRate,
                                              int channels, int mask, Object o) {
            // Mask bits 2 and 4 default sampleRate to 16000 and channels to 1; pcmBytes has no
            // default.
            if ((mask & 2) != 0) sampleRate = 16_000;
            if ((mask & 4) != 0) channels = 1;
            return f.countFrames(pcmBytes, sampleRate, channels);
        }
    }
}
