package update;

import java.io.IOException;

/**
 * Isklyuchenie, oznachajushchee, chto u ustrojstva v dannyj moment net seti.
 */
public final class NoNetworkException extends IOException {
    /**
     * The message is always "no_network". As an IOException it is caught by ordinary I/O error
     * handling.
     */
    public NoNetworkException() {
        super("no_network");
    }
}
