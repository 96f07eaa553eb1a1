/*
 * Two independent, stateless checks: whether a status should produce a notification, and which
 * StartDecision to take.
 */
package com.braritec.asrkb.ui.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

public final class StartDecider {
    public static final StartDecider instance;

    public enum StartDecision {
        NACHAT,
        UZHE_IDYOT,
        NECHEGO;

        private static final EnumEntries<StartDecision> $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private StartDecider() {
    }

    /**
     * Notifies for Idle, UpToDate, Failed and Done. A true suppressed flag, or a Checking or
     * Downloading status, always blocks it.
     */
    public final boolean shouldNotify(UpdateState.Status status, boolean suppressed) {
        Intrinsics.checkNotNullParameter(status, "status");
        return (suppressed || (status instanceof UpdateState.Status.Checking) || (status instanceof UpdateState.Status.Downloading)) ? false : true;
    }

    public final StartDecision decide(boolean running, String api, String latest) {
        // Running wins even when both strings are present. Otherwise both must be non-null to get
        // NACHAT, and only their nullness is checked.
        if (running) {
            return StartDecision.UZHE_IDYOT;
        }
        if (api != null && latest != null) {
            return StartDecision.NACHAT;
        }
        return StartDecision.NECHEGO;
    }

    static {
        StartDecider startDecider = new StartDecider();
        instance = startDecider;
    }
}
