// Stand-in for the account API (sign-in: plain stand-in), an outside server. POST /api/pair takes
// {code, device_id, name}: a code of six digits is an account's link code; it answers fresh tokens
// and the account "user<code>@example.com" for up to `deviceLimit` devices (by device_id) per
// account, then 403 {"error":"device_limit","limit":n}; any other code gets 400 invalid_code.
// POST /api/token/refresh takes {refresh_token, device_id}: a refresh token it issued (each one
// once) gets fresh tokens, any other 401. An access token has the shape of a JWT, three base64url
// parts joined by dots (header, payload naming the account and the answer's serial, signature),
// unsigned: the stand-in keeps no key.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountServer implements AutoCloseable {
    private final HttpServer server;
    private final int deviceLimit;
    private final AtomicInteger serial = new AtomicInteger();
    /** Account email → the device ids paired with it. */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    /** Refresh token not yet used → its account email. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public AccountServer(int deviceLimit) throws IOException {
        this.deviceLimit = deviceLimit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/pair", ex -> {
            String req = body(ex);
            String code = field(req, "code");
            if (!code.matches("\\d{6}")) {
                answer(ex, 400, "{\"error\":\"invalid_code\"}");
                return;
            }
            String email = "user" + code + "@example.com";
            Set<String> paired = devices.computeIfAbsent(email, k -> ConcurrentHashMap.newKeySet());
            String device = field(req, "device_id");
            if (!paired.contains(device) && paired.size() >= deviceLimit) {
                answer(ex, 403, "{\"error\":\"device_limit\",\"limit\":" + deviceLimit + "}");
                return;
            }
            paired.add(device);
            answer(ex, 200, tokens(email));
        });
        server.createContext("/api/token/refresh", ex -> {
            String email = refreshTokens.remove(field(body(ex), "refresh_token"));
            if (email == null) {
                answer(ex, 401, "{\"error\":\"invalid_refresh_token\"}");
                return;
            }
            answer(ex, 200, tokens(email));
        });
        server.start();
    }

    private String tokens(String email) {
        int n = serial.incrementAndGet();
        String refresh = "refresh-" + n + "-" + email;
        refreshTokens.put(refresh, email);
        String access = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                + part("{\"sub\":\"" + email + "\",\"n\":" + n + "}") + "." + part("unsigned-" + n);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"expires_in\":3600,\"email\":\"" + email + "\",\"tier\":\"free\"}";
    }

    private static String part(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A string field of the request's flat JSON object; "" when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
