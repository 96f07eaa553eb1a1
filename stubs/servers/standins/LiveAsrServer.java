// Stand-in for the live ASR WebSocket server (/v2/live), an outside server. Speech recognition can't
// be had here: the text it answers is computed from the audio it got, its length and its level
// ("heard 2000 ms at level 25%"), after a processing time of a quarter of the audio's length.
// Silent or empty audio gets the error "no_speech". Protocol: JSON "start" / binary 16-bit PCM /
// JSON "stop"; answers "ready", then "final" (text, rawPostStopMs, speed) or "error" (message).
// Only after a test's own call to limitAudioMs does it keep a limit: a caller (its bearer token, or
// none) that has sent that much audio gets the limit answer, HTTP 429, instead of a session.
// The polish level (when not the default "clean") and the preset text that "start" carried are
// named after the text; a bearer token in [revoked] is refused (403).
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveAsrServer implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    /** Sessions that sent "stop". */
    public final AtomicInteger sessions = new AtomicInteger();
    /** Audio ms each caller may send; negative: no limit. */
    private volatile long limitMs = -1;
    private final Map<String, Long> usedMs = new ConcurrentHashMap<>();
    /** Bearer tokens this server refuses. */
    public final Set<String> revoked = new CopyOnWriteArraySet<>();

    public LiveAsrServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String caller = String.valueOf(request.getHeader("Authorization"));
                if (revoked.contains(caller.replaceFirst("^Bearer ", ""))) return new MockResponse().setResponseCode(403);
                if (limitMs >= 0 && usedMs.getOrDefault(caller, 0L) >= limitMs) {
                    return new MockResponse().setResponseCode(429).setBody("{\"error\":\"limit_reached\"}");
                }
                return new MockResponse().withWebSocketUpgrade(new Session(caller));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The address for the "live_asr_url" setting. */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/v2/live";
    }

    /** Turns the limit on: each caller may send [ms] of audio. */
    public void limitAudioMs(long ms) {
        limitMs = ms;
    }

    /** The text this server answers for the given 16-bit PCM, or null for "no_speech". */
    private static String textFor(byte[] pcm) {
        int samples = pcm.length / 2;
        double power = 0;
        for (int i = 0; i < samples; i++) {
            int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            power += (double) s * s;
        }
        long level = samples == 0 ? 0 : Math.round(100 * Math.sqrt(power / samples) / 32768);
        if (level == 0) return null;
        return "heard " + pcm.length / 32 + " ms at level " + level + "%";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private final class Session extends WebSocketListener {
        private final String caller;

        Session(String caller) {
            this.caller = caller;
        }

        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private String speed = "";
        private JSONObject start = new JSONObject();

        @Override
        public void onOpen(WebSocket ws, Response response) {
            ws.send("{\"type\":\"ready\"}");
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            audio.write(bytes.toByteArray(), 0, bytes.size());
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                answer(ws, new JSONObject(text));
            } catch (JSONException | InterruptedException e) {
                ws.close(1011, e.toString());
            }
        }

        private void answer(WebSocket ws, JSONObject msg) throws JSONException, InterruptedException {
            if ("start".equals(msg.optString("type"))) { speed = msg.optString("speed"); start = msg; }
            if (!"stop".equals(msg.optString("type"))) return;
            sessions.incrementAndGet();
            byte[] pcm = audio.toByteArray();
            usedMs.merge(caller, (long) pcm.length / 32, Long::sum);
            String answer = textFor(pcm);
            if (answer == null) {
                ws.send(new JSONObject().put("type", "error").put("message", "no_speech").toString());
                return;
            }
            String level = start.optString("level", "clean"), preset = start.optString("preset");
            if (!level.equals("clean")) answer += ", polish " + level;
            if (!preset.isEmpty()) answer += ", preset \"" + preset + "\"";
            long processingMs = pcm.length / 32 / 4;
            Thread.sleep(processingMs);
            ws.send(new JSONObject().put("type", "final").put("text", answer)
                    .put("rawPostStopMs", processingMs).put("speed", speed).toString());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }
    }
}
