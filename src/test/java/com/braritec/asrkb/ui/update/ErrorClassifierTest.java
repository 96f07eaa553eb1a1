package com.braritec.asrkb.ui.update;

import static com.braritec.asrkb.ui.update.ErrorClassifier.ErrorKind.*;
import static org.junit.Assert.*;

import com.braritec.asrkb.R;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import org.junit.Test;
import update.HttpStatusException;
import update.NoNetworkException;

public class ErrorClassifierTest {
    private final ErrorClassifier c = ErrorClassifier.instance;

    /**
     * Nests t under the given number of RuntimeExceptions, making the cause chain that deep.
     */
    private static Throwable wrap(Throwable t, int times) {
        for (int i = 0; i < times; i++) t = new RuntimeException(t);
        return t;
    }

    @Test
    public void httpStatusWinsThenOfflineThenConnectionErrors() {
        // An HTTP status found in the cause chain comes first, even with false as the second
        // argument.
        assertEquals(FAYL_NEDOSTUPEN, c.classify(wrap(new HttpStatusException(404), 2), false));
        // With false, any error other than an HTTP status gives NET_SETI.
        assertEquals(NET_SETI, c.classify(new IllegalStateException(), false));
        assertEquals(NET_SETI, c.classify(wrap(new UnknownHostException(), 7), true));
        assertEquals(NET_SETI, c.classify(new NoRouteToHostException(), true));
        assertEquals(NET_SETI, c.classify(new NoNetworkException(), true));
        assertEquals(OBSHCHAYA, c.classify(new IOException(), true));
        // Seven wraps are still searched, but at eight the cause is out of reach, for an HTTP
        // status too.
        assertEquals(OBSHCHAYA, c.classify(wrap(new UnknownHostException(), 8), true));
        assertEquals(OBSHCHAYA, c.classify(wrap(new HttpStatusException(500), 8), true));
    }

    @Test
    public void kindsMapToMessages() {
        assertEquals(R.string.noNetworkMessage, c.getMessageRes(NET_SETI));
        assertEquals(R.string.fileUnavailableMessage, c.getMessageRes(FAYL_NEDOSTUPEN));
        assertEquals(R.string.generalErrorMessage, c.getMessageRes(OBSHCHAYA));
    }
}
