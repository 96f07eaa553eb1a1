/*
 * Carries an HTTP status code; the message reads "HTTP " plus the code, e.g. "HTTP 404".
 */
package update;

/**
 * Isklyuchenie s kodom HTTP-otveta.
 */
public final class HttpStatusException extends IllegalStateException {

    private final int statusCode;

    public HttpStatusException(int statusCode) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
