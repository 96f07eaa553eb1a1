package com.braritec.asrkb.ui.floating;

import static org.junit.Assert.*;

import org.junit.Test;

public class RecheckPolicyTest {
    private static boolean show(boolean dismissed, long last, long event, long now) {
        return RecheckPolicy.instance.shouldShowReminder(dismissed, last, event, now);
    }

    @Test
    public void reminderRules() {
        assertFalse(show(true, 0, 0, 0));
        assertTrue(show(false, 0, 0, 5));
        // An event newer than the last showing brings the reminder back; an equal one does not.
        assertTrue(show(false, 1000, 1001, 2000));
        assertFalse(show(false, 1000, 1000, 2000));
        // A clock earlier than the last showing still shows it.
        assertTrue(show(false, 1000, 0, 999));
        // One day is 86_400_000 ms: from last = 1000 it shows at 86_401_000, not one ms before.
        assertFalse(show(false, 1000, 0, 86_400_999));
        assertTrue(show(false, 1000, 0, 86_401_000));
    }
}
