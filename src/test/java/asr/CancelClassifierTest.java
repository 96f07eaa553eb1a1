package asr;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import org.junit.Test;

public class CancelClassifierTest {
    private static Throwable wrap(Throwable t, int times) {
        for (int i = 0; i < times; i++) t = new RuntimeException(t);
        return t;
    }

    @Test
    public void cancellationIsFoundThroughTheFirstEightLinks() {
        assertTrue(CancelClassifier.isCancellation(new CancellationException()));
        // An IOException counts only with the message "canceled"; "Cancelled" does not. A
        // RuntimeException never counts by its message.
        assertTrue(CancelClassifier.isCancellation(new IOException("canceled")));
        assertTrue(CancelClassifier.isCancellation(wrap(new CancellationException(), 7)));
        // Eight wraps put the cancellation at the ninth link, past the eight that are read.
        assertFalse(CancelClassifier.isCancellation(wrap(new CancellationException(), 8)));
        assertFalse(CancelClassifier.isCancellation(new IOException("Cancelled")));
        assertFalse(CancelClassifier.isCancellation(new IOException()));
        assertFalse(CancelClassifier.isCancellation(new RuntimeException("Canceled")));
    }

    @Test(timeout = 5000)
    public void causeCycleEnds() {
        Exception a = new Exception("a"), b = new Exception("b", a);
        a.initCause(b);
        // The two exceptions are each other's cause, and the check must still end.
        assertFalse(CancelClassifier.isCancellation(a));
    }

    @Test
    public void classifySeparatesErrorsOwnRetriesAndDrops() {
        // A failure that is no cancellation gets NE_OTMENA. A cancellation gets SVOY_POVTOR with
        // the flag set and OBRYV without it.
        assertEquals(CancelReason.NE_OTMENA, CancelClassifier.classify(new IOException("x"), true));
        assertEquals(CancelReason.SVOY_POVTOR, CancelClassifier.classify(new CancellationException(), true));
        assertEquals(CancelReason.OBRYV, CancelClassifier.classify(new IOException("Canceled"), false));
    }
}
