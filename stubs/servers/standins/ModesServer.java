// Stand-in for the transcription-modes endpoint of the app's server (GET <modesBaseUrl>/v2/modes?lang=ru|en):
// it answers a modes catalog written in the language the request asks for (no lang: English; another
// language: 400), and keeps every request it gets.
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModesServer implements AutoCloseable {
    private final HttpServer server;
    /** Each request as method, path and query, e.g. "GET /v2/modes?lang=ru". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ModesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/modes", ex -> {
            String query = ex.getRequestURI().getQuery();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String lang = query != null && query.startsWith("lang=") ? query.substring(5) : "en";
            int code = 200;
            String body;
            if (!"GET".equals(ex.getRequestMethod())) {
                code = 405;
                body = "{\"error\":\"method\"}";
            } else if (!lang.equals("ru") && !lang.equals("en")) {
                code = 400;
                body = "{\"error\":\"unsupported_lang\"}";
            } else {
                body = catalog(lang);
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    /** The base the app's modes setting takes; the app adds /v2/modes?lang=. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The catalog for "ru" or "en": a default fast mode with two levels and no examples of its own,
     * an economy mode with three levels and one example, a premium mode (profile "p3") with one level.
     */
    public static String catalog(String lang) {
        boolean ru = lang.equals("ru");
        String said = level("said", ru ? "Как сказано" : "As said", ru ? "Слово в слово" : "Word for word", false);
        String clean = level("clean", ru ? "Чисто" : "Clean", ru ? "Без слов-паразитов" : "Without filler words", true);
        String refined = level("refined", ru ? "Отделка" : "Refined", ru ? "Переписано набело" : "Rewritten neatly", false);
        String fast = "{\"id\":\"fast-" + lang + "\",\"name\":\"" + (ru ? "Быстрый" : "Fast")
                + "\",\"speed\":\"fast\",\"profile\":\"\",\"default\":true,\"desc\":\""
                + (ru ? "Быстрое распознавание" : "Quick recognition") + " (" + lang + ")\",\"levels\":["
                + clean + "," + refined + "],\"levels_about\":\""
                + (ru ? "Чисто убирает паузы, Отделка переписывает." : "Clean drops fillers, Refined rewrites.")
                + "\"}";
        String econom = "{\"id\":\"econom-" + lang + "\",\"name\":\"" + (ru ? "Эконом" : "Economy")
                + "\",\"speed\":\"econom\",\"desc\":\"" + (ru ? "Дешевле и медленнее" : "Cheaper and slower")
                + " (" + lang + ")\",\"levels\":[" + said + "," + clean + "," + refined + "],\"examples\":[{\"said\":\""
                + (ru ? "ну вот завтра в девять значит" : "so like tomorrow at nine I mean")
                + "\",\"out\":{\"said\":\"" + (ru ? "ну вот завтра в девять значит" : "so like tomorrow at nine I mean")
                + "\",\"clean\":\"" + (ru ? "Завтра в девять." : "Tomorrow at nine.")
                + "\",\"refined\":\"" + (ru ? "Встреча завтра в 9:00." : "Meeting tomorrow at 9:00.") + "\"}}]}";
        String premium = "{\"id\":\"premium-" + lang + "\",\"name\":\"" + (ru ? "Премиум" : "Premium")
                + "\",\"speed\":\"premium\",\"profile\":\"p3\",\"desc\":\""
                + (ru ? "Самое точное" : "Most accurate") + " (" + lang + ")\",\"levels\":[" + clean + "]}";
        return "{\"v\":1,\"modes\":[" + fast + "," + econom + "," + premium + "]}";
    }

    private static String level(String id, String name, String desc, boolean isDefault) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"desc\":\"" + desc + "\",\"default\":" + isDefault + "}";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
