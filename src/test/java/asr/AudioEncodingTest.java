package asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ogg/Opus muxing of encoded packets, and the frame count of the streaming encoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioEncodingTest {
    private static List<Integer> pageStarts(byte[] ogg) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 4 <= ogg.length; i++) {
            if (ogg[i] == 'O' && ogg[i + 1] == 'g' && ogg[i + 2] == 'g' && ogg[i + 3] == 'S') starts.add(i);
        }
        return starts;
    }

    /** The Ogg CRC (polynomial 0x04c11db7, not reflected) of a page with its CRC field zeroed. */
    private static int crc(byte[] page) {
        byte[] p = page.clone();
        // Bytes 22 to 25 hold the page CRC, which counts as zero while the CRC is computed.
        Arrays.fill(p, 22, 26, (byte) 0);
        int crc = 0;
        for (byte b : p) {
            // The initial value is 0, bits are taken most significant first, and there is no final
            // XOR.
            crc ^= (b & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        return crc;
    }

    @Test
    public void packetsBecomePagesOfAtMost255Segments() {
        List<byte[]> packets = new ArrayList<>(Collections.nCopies(300, new byte[] {1, 2, 3}));
        byte[] ogg = OggOpusEncoder.INSTANCE.oggOpusFromPackets(packets, 1, 16000, null, -1L, 42);
        ByteBuffer b = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        List<Integer> pages = pageStarts(ogg);
        // Exactly four pages, the first at offset 0.
        assertEquals(Arrays.asList(0, pages.get(1), pages.get(2), pages.get(3)), pages);
        // The first page has a 27-byte header plus one segment byte, so OpusHead starts at 28.
        assertArrayEquals("OpusHead".getBytes(), Arrays.copyOfRange(ogg, 28, 36));
        // Pre-skip is the little-endian 16-bit field 10 bytes into OpusHead.
        int preSkip = b.getShort(28 + 10) & 0xFFFF;
        // 0x02 marks the first page of the stream and 0x04 the last.
        int[] types = {0x02, 0x00, 0x00, 0x04};
        // Each header packet gets its own page. The 300 three-byte packets take one segment each:
        // 255 on the third page and 45 on the fourth.
        int[] segments = {1, 1, 255, 45};
        // Granules count 960 samples per packet at 48 kHz, plus pre-skip. For example, the third
        // page ends at preSkip + 244800.
        long[] granules = {0, 0, preSkip + 255 * 960L, preSkip + 300 * 960L};
        for (int i = 0; i < 4; i++) {
            int at = pages.get(i);
            int end = i == 3 ? ogg.length : pages.get(i + 1);
            assertEquals(types[i], ogg[at + 5]);
            assertEquals(granules[i], b.getLong(at + 6));
            // Every page carries serial 42, and its sequence number is its page index.
            assertEquals(42, b.getInt(at + 14));
            assertEquals(i, b.getInt(at + 18));
            assertEquals(segments[i], ogg[at + 26] & 0xFF);
            assertEquals(crc(Arrays.copyOfRange(ogg, at, end)), b.getInt(at + 22));
        }
        // The codec's end padding is trimmed from the last granule.
        byte[] capped = OggOpusEncoder.INSTANCE.oggOpusFromPackets(packets, 1, 16000, null, 1000L, 42);
        int last = pageStarts(capped).get(3);
        assertEquals(preSkip + 300 * 960L - 1000L, ByteBuffer.wrap(capped).order(ByteOrder.LITTLE_ENDIAN).getLong(last + 6));
    }

    @Test
    public void unusablePacketsGiveNull() {
        List<byte[]> one = Collections.singletonList(new byte[] {1});
        assertNull(OggOpusEncoder.INSTANCE.oggOpusFromPackets(Collections.emptyList(), 1, 16000, null, -1L, 1));
        // Three channels, an empty packet, or a 65025-byte packet (more than one page's 255 lacing
        // values can describe) give null.
        assertNull(OggOpusEncoder.INSTANCE.oggOpusFromPackets(one, 3, 16000, null, -1L, 1));
        assertNull(OggOpusEncoder.INSTANCE.oggOpusFromPackets(Arrays.asList(new byte[] {1}, new byte[0]), 1, 16000, null, -1L, 1));
        assertNull(OggOpusEncoder.INSTANCE.oggOpusFromPackets(Collections.singletonList(new byte[65025]), 1, 16000, null, -1L, 1));
    }

    @Test
    public void framesAreRoundedUpTo20Ms() {
        // Mono 16-bit at 16 kHz: 1000 bytes are 500 samples and a 20 ms frame is 320, so 2 frames.
        // 1280 stereo bytes make one frame. No bytes or no channels give 0.
        assertEquals(2, OpusStreamEncoder.Companion.countFrames(1000, 16000, 1));
        assertEquals(1, OpusStreamEncoder.Companion.countFrames(1280, 16000, 2));
        assertEquals(0, OpusStreamEncoder.Companion.countFrames(0, 16000, 1));
        assertEquals(0, OpusStreamEncoder.Companion.countFrames(1000, 16000, 0));
    }
}
