// Stand-in for the client-log upload endpoint, an outside server: it keeps every upload it gets
// and answers with the number of lines and bytes it received.
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogUploadServer implements AutoCloseable {
    private final HttpServer server;
    /** Each upload as "kind=..." query, a newline, then the body. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    public LogUploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/client-log", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            uploads.add(ex.getRequestURI().getQuery() + "\n" + body);
            byte[] out = ("{\"lines\":" + body.lines().count() + ",\"bytes\":" + body.length() + "}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/client-log";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
