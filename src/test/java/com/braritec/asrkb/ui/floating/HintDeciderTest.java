package com.braritec.asrkb.ui.floating;

import static org.junit.Assert.*;

import com.braritec.asrkb.ui.floating.HintDecider.HintState;
import org.junit.Test;

public class HintDeciderTest {
    private final HintDecider d = HintDecider.instance;

    @Test
    public void decideVisibilityAndRecheckDelay() {
        // Both flags true hide the hint whatever the elapsed time, so the third argument is
        // ignored here.
        assertSame(HintState.Hidden.instance, d.decide(true, true, 0));
        assertEquals(new HintState.Reminder(true, 0), d.decide(false, true, 5000));
        // The recheck delay counts down from 700: elapsed 0 leaves 700, elapsed 600 leaves 100.
        assertEquals(new HintState.Reminder(true, 700), d.decide(false, false, 0));
        assertEquals(new HintState.Reminder(true, 100), d.decide(false, false, 600));
        // Past 600 elapsed, and for a negative elapsed, no recheck is scheduled.
        assertEquals(new HintState.Reminder(false, 0), d.decide(false, false, 601));
        assertEquals(new HintState.Reminder(false, 0), d.decide(false, false, -1));
        assertTrue(d.isIdle(false, false));
        assertFalse(d.isIdle(true, false));
        assertFalse(d.isIdle(false, true));
    }

    @Test
    public void ownPackageComparesPartBeforeSlash() {
        // Only the part before "/" is compared, as a whole name, so "a.bc" does not match "a.b".
        assertTrue(d.isOwnPackage("a.b/.Svc", "a.b"));
        assertTrue(d.isOwnPackage("a.b", "a.b"));
        assertFalse(d.isOwnPackage("a.bc/.Svc", "a.b"));
        assertFalse(d.isOwnPackage(null, "a.b"));
    }
}
