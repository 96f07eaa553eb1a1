package com.braritec.asrkb.ui.update;

import static com.braritec.asrkb.ui.update.StartDecider.StartDecision.*;
import static org.junit.Assert.*;

import com.braritec.asrkb.ui.update.UpdateState.Status;
import org.junit.Test;

public class StartDeciderTest {
    private final StartDecider d = StartDecider.instance;

    @Test
    public void runningWinsAndBothStringsAreNeededToStart() {
        // A running download gives UZHE_IDYOT before the strings are looked at, even when both are
        // null.
        assertEquals(UZHE_IDYOT, d.decide(true, null, null));
        // Empty strings still count as given; only a null gives NECHEGO.
        assertEquals(NACHAT, d.decide(false, "", ""));
        assertEquals(NECHEGO, d.decide(false, "api", null));
        assertEquals(NECHEGO, d.decide(false, null, "1.0"));
    }

    @Test
    public void notifiesUnlessSuppressedOrBusy() {
        assertTrue(d.shouldNotify(Status.Idle.INSTANCE, false));
        assertTrue(d.shouldNotify(new Status.Failed("x"), false));
        assertFalse(d.shouldNotify(Status.Idle.INSTANCE, true));
        assertFalse(d.shouldNotify(Status.Checking.INSTANCE, false));
        assertFalse(d.shouldNotify(new Status.Downloading(25, 12, 48), false));
    }
}
