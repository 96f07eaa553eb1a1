// Stand-in for the video transcription service, an outside server. POST /v2/session opens a
// session ("vs-<n>"). POST /v2/upload?session=..&seg=.. keeps the segment and answers its number
// and the byte count it received (400 when the session is missing or the body is empty).
// POST /v2/finalize?session=.. "transcribes" the session: speech recognition can't be had here, so
// the text it answers is computed from what was uploaded (segments, their sizes) and says so. It
// answers 403 premium_required unless a test granted the bearer token premium (grantPremium): by
// default every account is unpaid. 400 no_segments for a session without uploads, and 500 decode_failed when a
// segment is not an MP4 file (no "ftyp" box at its start). GET /v2/health answers 200.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class VideoServiceServer implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger serial = new AtomicInteger();
    /** Each upload as "session/seg bytes". */
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    /** Session → segment number → its bytes. */
    private final Map<String, Map<Integer, byte[]>> segments = new ConcurrentHashMap<>();

    public VideoServiceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/health", ex -> answer(ex, 200, "{\"ok\":true}"));
        server.createContext("/v2/session", ex -> {
            String session = "vs-" + serial.incrementAndGet();
            segments.put(session, new TreeMap<>());
            answer(ex, 200, "{\"session\":\"" + session + "\"}");
        });
        server.createContext("/v2/upload", ex -> {
            String session = param(ex, "session");
            String seg = param(ex, "seg");
            if (seg == null) seg = "0";
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean ok = session != null && !session.isEmpty() && body.length > 0;
            if (ok) {
                uploads.add(session + "/" + seg + " " + body.length);
                Map<Integer, byte[]> kept = segments.computeIfAbsent(session, k -> new TreeMap<>());
                synchronized (kept) {
                    kept.put(Integer.parseInt(seg), body);
                }
            }
            answer(ex, ok ? 200 : 400, ok ? "{\"seg\":" + seg + ",\"bytes\":" + body.length + ",\"upload_ms\":0}" : "{\"error\":\"bad upload\"}");
        });
        server.createContext("/v2/finalize", ex -> {
            ex.getRequestBody().readAllBytes();
            if (!premium(ex.getRequestHeaders().getFirst("Authorization"))) {
                answer(ex, 403, "{\"error\":\"premium_required\"}");
                return;
            }
            Map<Integer, byte[]> kept = segments.getOrDefault(String.valueOf(param(ex, "session")), Map.of());
            StringBuilder parts = new StringBuilder();
            long total = 0;
            synchronized (kept) {
                if (kept.isEmpty()) {
                    answer(ex, 400, "{\"error\":\"no_segments\"}");
                    return;
                }
                for (Map.Entry<Integer, byte[]> e : kept.entrySet()) {
                    byte[] b = e.getValue();
                    if (b.length < 8 || !new String(b, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
                        answer(ex, 500, "{\"error\":\"decode_failed\",\"seg\":" + e.getKey() + "}");
                        return;
                    }
                    total += b.length;
                    parts.append(parts.length() == 0 ? "" : ", ").append("seg ").append(e.getKey()).append(' ').append(b.length).append(" bytes");
                }
            }
            String text = "Stand-in transcript (no speech recognition here): " + kept.size() + " segment(s), "
                    + total + " bytes: " + parts + ".";
            answer(ex, 200, "{\"text\":\"" + text + "\",\"chars\":" + text.length()
                    + ",\"timings\":{\"segments\":" + kept.size() + ",\"bytes\":" + total + "}}");
        });
        server.start();
    }

    private final Set<String> premiumTokens = ConcurrentHashMap.newKeySet();

    /** Only a test's own call makes an account paid. */
    public void grantPremium(String token) {
        premiumTokens.add(token);
    }

    private boolean premium(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                && premiumTokens.contains(authorization.substring(7));
    }

    private static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        }
        return null;
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The base address, for the "video_upload_base_url" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
