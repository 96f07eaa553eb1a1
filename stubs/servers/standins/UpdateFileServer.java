// Stand-in for the update file host, an outside server: GET /<name>.apk answers a file built from
// the request (its name repeated to 200 KiB, behind the zip signature "PK\3\4" an APK starts with);
// any other path gets 404. GET /latest answers the newest APK's name, "bibi-keyboard-<version>.apk",
// for the version a test sets (404 while none is set). It counts the requests it got.
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateFileServer implements AutoCloseable {
    public static final int SIZE = 200 * 1024;
    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();
    /** The newest version the host holds; a test sets it. */
    public volatile String version;

    public UpdateFileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest", ex -> {
            requests.incrementAndGet();
            String v = version;
            byte[] out = v == null ? new byte[0] : ("bibi-keyboard-" + v + ".apk").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(v == null ? 404 : 200, v == null ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            String name = ex.getRequestURI().getPath().substring(1);
            if (!name.endsWith(".apk") || name.contains("/")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] out = content(name);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    /** The file served for an APK name. */
    public static byte[] content(String name) {
        byte[] out = new byte[SIZE];
        byte[] head = {'P', 'K', 3, 4};
        byte[] fill = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < SIZE; i++) out[i] = i < head.length ? head[i] : fill[i % fill.length];
        return out;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
