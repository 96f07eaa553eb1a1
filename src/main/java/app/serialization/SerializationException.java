package app.serialization;

/**
 * Extends IllegalArgumentException, so handlers for that type also catch these.
 */
public class SerializationException extends IllegalArgumentException {
    public SerializationException(String msg) {
        super(msg);
    }

    public SerializationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
