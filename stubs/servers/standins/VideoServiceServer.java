// Stand-in for the video transcription service, an outside server; so far only its segment upload
// (/v2/upload?session=..&seg=..): it keeps each upload and answers with the segment number and the
// byte count it received, or 400 when the session is missing or the body is empty.
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VideoServiceServer implements AutoCloseable {
    private final HttpServer server;
    /** Each upload as "session/seg bytes". */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    public VideoServiceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/upload", ex -> {
            String session = null, seg = "0";
            String query = ex.getRequestURI().getQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                if (kv.startsWith("session=")) session = kv.substring(8);
                if (kv.startsWith("seg=")) seg = kv.substring(4);
            }
            int bytes = ex.getRequestBody().readAllBytes().length;
            boolean ok = session != null && !session.isEmpty() && bytes > 0;
            if (ok) uploads.add(session + "/" + seg + " " + bytes);
            byte[] out = (ok ? "{\"seg\":" + seg + ",\"bytes\":" + bytes + ",\"upload_ms\":0}" : "{\"error\":\"bad upload\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 400, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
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
