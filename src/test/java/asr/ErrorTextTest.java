package asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's error texts for throwables and for the reasons the live recogniser reports. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTextTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void describeGivesReasonCodes() {
        // A timeout, another I/O failure, a message used as a reason code, or else "exception:"
        // plus the class's simple name.
        assertEquals("net_timeout", ErrorText.describe(new SocketTimeoutException("read timed out")));
        assertEquals("net_connection", ErrorText.describe(new IOException("reset")));
        assertEquals("timeout_final", ErrorText.describe(new IllegalStateException("timeout_final")));
        assertEquals("exception:NullPointerException", ErrorText.describe(new NullPointerException()));
    }

    @Test
    public void localizedMessageLocalizesTheReasonThenFallsBackToTheClass() {
        // A host that cannot be found has its own text.
        assertEquals("The speech server's address could not be found",
                ErrorText.localizedMessage(ctx, new UnknownHostException("asr.example"), false));
        assertEquals("No speech was heard", ErrorText.localizedMessage(ctx, new IllegalStateException("no_speech"), true));
        // An unknown reason falls back to the generic text.
        assertEquals("An error occurred", ErrorText.localizedMessage(ctx, new IllegalStateException("boom"), false));
        // Cancellations: dropped, or nothing to say when the caller retries on its own.
        assertEquals("The connection was dropped", ErrorText.localizedMessage(ctx, new IOException("Canceled"), false));
        // null means there is nothing to show.
        assertNull(ErrorText.localizedMessage(ctx, new CancellationException(), true));
    }

    @Test
    public void reasonMessageFallsBackToUnknown() {
        // The HTTP status appears in the text. WebSocket close 1006 means the connection was lost.
        assertEquals("The speech server answered with error 503", ErrorText.reasonMessage(ctx, "http_503"));
        assertEquals("No connection to the speech server", ErrorText.reasonMessage(ctx, "closed_1006"));
        assertEquals("The speech server did not answer in time", ErrorText.reasonMessage(ctx, "timeout_final"));
        assertEquals("Unknown error", ErrorText.reasonMessage(ctx, "server_error"));
    }
}
