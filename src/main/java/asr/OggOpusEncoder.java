/*
 * Produces Ogg Opus byte streams by two routes. pcmToOggOpus pushes PCM through the platform Opus
 * encoder into an Ogg muxer backed by a temporary cache file, then reads the file back.
 * oggOpusFromPackets writes pages by hand from packets already encoded: an OpusHead page, an
 * OpusTags page, then data pages, each checksummed with the Ogg CRC-32. Both return null instead
 * of throwing on failure or when the result is 64 bytes or less. The CRC table and the signature
 * and vendor bytes are built once in the static initializer and only read afterwards.
 */
package asr;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import kotlin.io.FilesKt;

/**
 * Builds an Ogg/Opus stream from raw Opus packets, or from S16LE PCM via
 * Android's MediaCodec.
 */
public final class OggOpusEncoder {
    public static final OggOpusEncoder INSTANCE = new OggOpusEncoder();
    private static final int[] crcTable;
    private static final byte[] opusHead;
    private static final byte[] opusTags;
    private static final byte[] oggCapturePattern;
    private static final byte[] vendor;

    static {
        // Ogg page CRC table (polynomial 0x04c11db7, no reflection)
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                // A negative crc means the top bit is set, so the bit shifted out must be folded
                // back in by XOR with the polynomial.
                if (crc < 0) {
                    crc = crc << 1 ^ 0x4c11db7;
                } else {
                    crc <<= 1;
                }
            }
            table[i] = crc;
        }
        crcTable = table;
        Charset charset = kotlin.text.Charsets.UTF_8;
        opusHead = "OpusHead".getBytes(charset);
        opusTags = "OpusTags".getBytes(charset);
        oggCapturePattern = "OggS".getBytes(charset);
        vendor = "sampleapp".getBytes(charset);
    }

    private OggOpusEncoder() {
    }

    /**
     * Compares the first 8 bytes only; the caller checks the length first, so shorter input never
     * reaches here.
     */
    private final boolean matchesOpusHead(byte[] packet) {
        for (int i = 0; i < opusHead.length; i++) {
            if (packet[i] != opusHead[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lacing values a packet needs: one 255 per full 255 bytes plus a final value below 255.
     * Example: 100 bytes need 1, 300 need 2 (255, 45), 510 need 3 (255, 255, 0).
     */
    private final int lacingCount(int packetLength) {
        return (packetLength / 255) + 1;
    }

    private final int readLe16(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8);
    }

    /**
     * Starts at 0 with no final XOR, the form Ogg pages use; the table is indexed by the top byte
     * of the running value.
     */
    private final int crc32(byte[] payload) {
        int crc = 0;
        for (byte value : payload) {
            crc = crcTable[(crc >>> 24 & 0xff) ^ (value & 0xff)] ^ (crc << 8);
        }
        return crc;
    }

    public final byte[] pcmToOggOpus(Context context, byte[] pcm, int sampleRate, int channels, int bitRate) {
        // The Ogg muxer output format needs API level 29, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        if (pcm.length == 0) return null;

        MediaCodec codec = null;
        MediaMuxer muxer = null;
        File output = null;
        try {
            // Output goes to a temporary cache file because the muxer writes to a path; the
            // finally block deletes it on every exit.
            output = File.createTempFile("asr_opus_", ".ogg", context.getCacheDir());
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_OPUS,
                    sampleRate,
                    channels
            );
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean muxerStarted = false;
            int trackIndex = -1;
            int frameBytes = channels * 2;
            int offset = 0;
            boolean inputDone = false;
            boolean done = false;

            // A 30-second wall-clock limit; on expiry null is returned and the finally block still
            // releases the codec, muxer and file.
            long encodeDeadline = System.currentTimeMillis() + 30000L;
            while (!done) {
                if (System.currentTimeMillis() > encodeDeadline) {
                    Log.w("AudioCodec", "opus encode timed out, falling back");
                    return null;
                }
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inputIndex);
                        // Skips this round without queuing anything; the deadline still bounds the
                        // loop.
                        if (input == null) continue;
                        input.clear();
                        int chunk = Math.min(input.capacity(), pcm.length - offset);
                        if (chunk > 0) input.put(pcm, offset, chunk);
                        // Timestamp in microseconds from the frames before this chunk. Example:
                        // mono (2 bytes per frame) at 16000 Hz, offset 32000 gives 16000 frames,
                        // so 1000000 µs.
                        long pts = (long) offset / frameBytes * 1_000_000L / sampleRate;
                        offset += chunk;
                        if (offset >= pcm.length) {
                            // End of stream rides on the buffer holding the last bytes, so no
                            // separate empty buffer is queued.
                            codec.queueInputBuffer(inputIndex, 0, chunk, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, chunk, pts, 0);
                        }
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(info, 10000);
                // Drains every ready output buffer; any other negative code, such as
                // try-again-later, ends the drain so more input can be fed.
                while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // A second format change after the muxer started cannot add a track, so
                        // the encode gives up.
                        if (muxerStarted) return null;
                        trackIndex = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                        // Breaks back to the outer loop, which queues input and dequeues output
                        // again.
                        break;
                    }

                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Only non-empty samples are written, and only after the track exists;
                    // codec-config buffers are never written as samples.
                    if (outputBuffer != null && info.size > 0 && !isConfig && muxerStarted) {
                        outputBuffer.position(info.offset);
                        outputBuffer.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, outputBuffer, info);
                    }
                    boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Released before the end check, so the buffer returns to the codec even on
                    // the last pass.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if (eos) {
                        done = true;
                        break;
                    }
                    outputIndex = codec.dequeueOutputBuffer(info, 10000);
                }
            }

            // A failing stop is ignored; whatever was written is still read back
            try { muxer.stop(); } catch (Throwable ignored) {}
            byte[] result = FilesKt.readBytes(output);
            // Results of 64 bytes or less are treated as failure.
            return result.length > 64 ? result : null;
        } catch (Throwable e) {
            Log.w("AudioCodec", "pcmS16leToOggOpus failed: " + e.getMessage());
            return null;
        } finally {
            try {
                // stop can throw, for example if start never ran, so it is wrapped and release
                // still runs.
                if (codec != null) { try { codec.stop(); } catch (Throwable ignored) {} codec.release(); }
            } catch (Throwable ignored) {}
            try { if (muxer != null) muxer.release(); } catch (Throwable ignored) {}
            if (output != null) { try { output.delete(); } catch (Throwable ignored) {} }
        }
    }

    public final byte[] oggOpusFromPackets(List<byte[]> packets, int channels, int rate, byte[] opusDecoderConfig, long codecPadding, int serialNumber) {
        if (packets.isEmpty()) return null;
        // Only mono or stereo is written, and one empty packet rejects the whole list.
        if (channels < 1 || channels > 2) return null;
        long total = 0L;
        for (byte[] p : packets) {
            if (p.length == 0) return null;
            total += p.length;
        }
        // Keeps the summed size within int range for the buffer-size cast below.
        if (total > 0x3fffffffL) return null;

        try {
            byte[] head = opusHeadPacket(channels, rate, opusDecoderConfig);
            // Pre-skip comes from bytes 10 and 11 of the header: the supplied config's value, or 0
            // in a built header.
            int preSkip = readLe16(head, 10);
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) total + 4096);
            // Page 0 carries the beginning-of-stream flag 0x02 and page 1 the tags, both at
            // granule 0; data pages then count on from sequence 2.
            writeOggPage(output, 0x02, 0L, 0, serialNumber, head);
            writeOggPage(output, 0x00, 0L, 1, serialNumber, opusTagsPacket());

            long totalSamples = 0L;
            int pageSequence = 2;
            // Greedily fills each page up to 255 lacing values. Example: 300-byte packets use 2
            // each, so 127 fit on a page (254 values).
            for (int start = 0; start < packets.size(); ) {
                int end = start;
                int pageLacingUsed = 0;
                while (end < packets.size()) {
                    int nextLacing = lacingCount(packets.get(end).length);
                    if (pageLacingUsed + nextLacing > 255) break;
                    pageLacingUsed += nextLacing;
                    end += 1;
                }
                // A lone packet needing over 255 lacing values (65025 bytes or more) cannot fit on
                // one page, and packets are never split across pages, so the whole build returns
                // null.
                if (end == start) return null;

                // Despite its name this counts packets written so far; the 960 factor below turns
                // it into samples.
                totalSamples += end - start;
                boolean last = end == packets.size();
                // each packet counts as 960 samples
                long granule = preSkip + totalSamples * 960L;
                // Example: pre-skip 312 after 20 packets gives 312 + 20 × 960 = 19512. On the last
                // page, a non-negative codecPadding is taken off, so players trim the encoder's end
                // padding; a negative value leaves it as it is.
                if (last && codecPadding >= 0L) {
                    granule = granule - codecPadding;
                }
                // 0x04 flags the end of stream, on the final page only.
                int headerType = last ? 0x04 : 0x00;

                // Copies this page's packets into an array for the varargs page writer.
                byte[][] pagePackets = packets.subList(start, end).toArray(new byte[0][]);
                writeOggPage(output, headerType, granule, pageSequence, serialNumber, pagePackets);
                pageSequence = pageSequence + 1;
                start = end;
            }
            byte[] ogg = output.toByteArray();
            return ogg.length > 64 ? ogg : null;
        } catch (Throwable e) {
            Log.w("AudioCodec", "oggOpusFromPackets failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Default-argument bridge: mask bits 2, 4, 8, 16 and 32 substitute channels 1, rate 16000, no
     * decoder config, padding -1 (no trim) and serial 859873.
     */
    public static byte[] oggOpusFromPackets$default(OggOpusEncoder encoder, List list, int channels, int rate, byte[] opusDecoderConfig, long codecPadding, int serialNumber, int mask, Object marker) {
        return encoder.oggOpusFromPackets(list, (mask & 2) != 0 ? 1 : channels, (mask & 4) != 0 ? 16000 : rate, (mask & 8) != 0 ? null : opusDecoderConfig, (mask & 16) != 0 ? -1L : codecPadding, (mask & 32) != 0 ? 859873 : serialNumber);
    }

    private final byte[] opusHeadPacket(int channels, int rate, byte[] opusDecoderConfig) {
        byte[] head;
        // A supplied config is used only if it is at least 19 bytes long and begins with the
        // OpusHead signature; any bytes past 19 are dropped.
        if (opusDecoderConfig != null && opusDecoderConfig.length >= 19 && matchesOpusHead(opusDecoderConfig)) {
            head = Arrays.copyOf(opusDecoderConfig, 19);
        } else {
            // OpusHead: version 1, channel count, input sample rate at offset 12
            head = new byte[19];
            kotlin.collections.ArraysKt.copyInto(opusHead, head, 0, 0, opusHead.length);
            // Pre-skip, output gain and channel mapping family stay 0 in a built header.
            head[8] = 1;
            head[9] = (byte) channels;
            writeLe32(head, 12, rate);
        }
        return head;
    }

    private final void writeLe32(byte[] array, int offset, int value) {
        array[offset] = (byte) (value & 0xff);
        array[offset + 1] = (byte) ((value >>> 8) & 0xff);
        array[offset + 2] = (byte) ((value >>> 16) & 0xff);
        array[offset + 3] = (byte) ((value >>> 24) & 0xff);
    }

    private final void writeLe64(byte[] array, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            array[offset + i] = (byte) ((value >>> (i * 8)) & 0xff);
        }
    }

    /**
     * Layout: 8-byte signature, 32-bit vendor length, vendor bytes, then a 32-bit comment count of
     * 0, hence vendor length plus 16.
     */
    private final byte[] opusTagsPacket() {
        byte[] packet = new byte[vendor.length + 16];
        kotlin.collections.ArraysKt.copyInto(opusTags, packet, 0, 0, opusTags.length);
        writeLe32(packet, 8, vendor.length);
        kotlin.collections.ArraysKt.copyInto(vendor, packet, 12, 0, vendor.length);
        writeLe32(packet, vendor.length + 12, 0);
        return packet;
    }

    /**
     * Builds one page: a 27-byte header, a lacing table with one entry per lacing value, then the
     * packet bytes in order.
     */
    private final void writeOggPage(ByteArrayOutputStream out, int headerType, long granule, int sequence, int serialNumber, byte[]... packets) throws IOException {
        int lacingUsed = 0;
        int payloadLength = 0;
        for (byte[] packet : packets) {
            lacingUsed += lacingCount(packet.length);
            payloadLength += packet.length;
        }

        byte[] page = new byte[lacingUsed + 27 + payloadLength];

        kotlin.collections.ArraysKt.copyInto(oggCapturePattern, page, 0, 0, oggCapturePattern.length);
        page[4] = (byte) 0;
        page[5] = (byte) headerType;
        writeLe64(page, 6, granule);
        writeLe32(page, 14, serialNumber);
        writeLe32(page, 18, sequence);
        // The lacing count fits one byte because every caller here keeps it at 255 or less.
        page[26] = (byte) lacingUsed;

        int offset = 27;
        for (byte[] packet : packets) {
            int remaining = packet.length;
            // A packet whose length is a multiple of 255 ends with a 0 value, so a reader knows it
            // stops there.
            while (remaining >= 255) {
                page[offset++] = (byte) 255;
                remaining -= 255;
            }
            page[offset++] = (byte) remaining;
        }

        int packetOffset = 0;
        while (packetOffset < packets.length) {
            byte[] packet = packets[packetOffset];
            kotlin.collections.ArraysKt.copyInto(packet, page, offset, 0, packet.length);
            offset += packet.length;
            packetOffset++;
        }

        // the checksum is taken over the page with its CRC field still zero
        int crc = crc32(page);
        writeLe32(page, 22, crc);
        out.write(page);
    }
}
