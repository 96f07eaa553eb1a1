/*
 * Sets up MediaRecorder for screen capture in MPEG-4, with a fixed 960x540 HEVC video track and
 * mono AAC microphone audio. Only the frame rate and the video bit rate vary, through
 * RecordParams. runWithFallback runs a caller-supplied attempt with the given params. If that
 * throws, it reports the rejection and retries once with the fallback params, then returns
 * whichever params were used last.
 */
package com.braritec.asrkb.ui.screenrecord;

import android.media.MediaRecorder;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Конфигурация MediaRecorder для записи экрана, включая основные и запасные параметры.
 */
public final class ScreenRecordConfig {

    public static final ScreenRecordConfig INSTANCE = new ScreenRecordConfig();

    private ScreenRecordConfig() {}

    /**
     * Both sets pass 5 * 60 * 1000 = 300000 to setVideoEncodingBitRate, which takes bits per
     * second. Only the frame rate differs: 60 versus 2.
     */
    private static final RecordParams primaryParams = new RecordParams(60, 5 * 60 * 1000);
    private static final RecordParams fallbackParams = new RecordParams(2, 5 * 60 * 1000);

    public static final class RecordParams {
        private final int frameRate;
        private final int bitRate;

        public RecordParams(int frameRate, int bitRate) {
            this.frameRate = frameRate;
            this.bitRate = bitRate;
        }

        public int getFrameRate() { return frameRate; }
        public int getBitRate() { return bitRate; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RecordParams)) return false;
            RecordParams that = (RecordParams) other;
            return frameRate == that.frameRate && bitRate == that.bitRate;
        }

        @Override
        public int hashCode() {
            return 31 * Integer.hashCode(frameRate) + Integer.hashCode(bitRate);
        }

        @Override
        public String toString() {
            return "Params(frameRate=" + frameRate + ", bitRate=" + bitRate + ")";
        }
    }

    public void configure(@NonNull MediaRecorder recorder,
                          @NonNull String outPath,
                          @NonNull RecordParams params) {
        // Sources are set before setOutputFormat, and encoders, size and rates after it, which is
        // the order MediaRecorder's state machine requires.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.HEVC);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        recorder.setVideoSize(960, 540);
        recorder.setVideoFrameRate(params.getFrameRate());
        recorder.setVideoEncodingBitRate(params.getBitRate());
        recorder.setAudioEncodingBitRate(64000);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioChannels(1);

        recorder.setOutputFile(outPath);
    }

    @NonNull
    public RecordParams getPrimaryParams() {
        return primaryParams;
    }

    /**
     * Пробует первые параметры; при исключении сообщает об отказе и повторяет с запасными.
     */
    @NonNull
    public RecordParams runWithFallback(@NonNull RecordParams first,
                                        @NonNull Function1 attempt,
                                        @NonNull Function2 onRejected) {
        // When first already equals the fallback, the fallback runs once directly with no retry.
        // Example: first at 60 fps runs attempt; if it throws, onRejected gets (first, exception)
        // and attempt runs again at 2 fps.
        if (!first.equals(fallbackParams)) {
            try {
                attempt.invoke(first);
                return first;
            } catch (Exception t) {
                onRejected.invoke(first, t);
            }
        }
        attempt.invoke(fallbackParams);
        return fallbackParams;
    }
}
