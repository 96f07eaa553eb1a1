/*
 * Defines timed stop stages and maps them, and failure reasons, to string resources.
 * stageTimeoutMs fixes SVYAZ_PLOHA at 15 s and VYHOD at 45 s and derives SMENA_REZHIMA from
 * startMs. stagesFor orders the stages by timeout, and stageFor walks that order backwards to find
 * the latest stage already reached. reasonOf picks a FailureReason from two connectivity flags.
 */
package asr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import com.braritec.asrkb.R;
import kotlin.NoWhenBranchMatchedException;
import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.RangesKt;

/**
 * Timeout stages and the string resources for them and for failure reasons.
 */
public final class TimeoutPolicy {
    public static final TimeoutPolicy INSTANCE = new TimeoutPolicy();

    private TimeoutPolicy() {
    }

    public static final int reasonLabelRes(FailureReason reason) {
        switch (reason) {
            case NET_SETI:
                return R.string.reason_no_network_label;
            case NE_DOEHALO:
                return R.string.reason_not_delivered_label;
            case SERVER_MEDLENNYY:
                return R.string.reason_server_slow_label;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final List stagesFor(long startMs) {
        List stages = new ArrayList();
        StopReason[] reasons = StopReason.values();
        for (int i = 0; i < reasons.length; i++) {
            StopReason reason = reasons[i];
            // SMENA_REZHIMA is dropped when its rounded deadline is not before VYHOD's. Example:
            // startMs 90000 gives 45000, equal to VYHOD, so it is left out; startMs 10000 gives
            // 25000 and stays.
            if (!(reason == StopReason.SMENA_REZHIMA && stageDeadlineMs(reason, startMs) >= stageDeadlineMs(StopReason.VYHOD, startMs))) {
                stages.add(reason);
            }
        }
        // Sorted on the raw timeouts, not on the rounded deadlines.
        return kotlin.collections.CollectionsKt.sortedWith(stages, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                StopReason stage = (StopReason) a;
                StopReason other = (StopReason) b;
                return ComparisonsKt.compareValues(stageTimeoutMs(stage, startMs), stageTimeoutMs(other, startMs));
            }
        });
    }

    public static final long stageDeadlineMs(StopReason stage, long startMs) {
        // Rounds up to a whole second: 25001 becomes 26000, while 25000 stays.
        return ((stageTimeoutMs(stage, startMs) + 999L) / 1000) * 1000;
    }

    public static final long smenaTimeoutMs(long startMs) {
        // Example: startMs 40000 gives 10000 + 22500 = 32500; the result is clamped to
        // 25000–45000, and a non-positive startMs gives 25000.
        if (startMs <= 0L) return 25000L;
        return RangesKt.coerceIn((startMs / 4L) + 22500L, 25000L, 45000L);
    }

    public static final long stageTimeoutMs(StopReason stage, long startMs) {
        switch (stage) {
            case SVYAZ_PLOHA:
                return 15000L;
            case SMENA_REZHIMA:
                return smenaTimeoutMs(startMs);
            case VYHOD:
                return 45000L;
            // Any other stage has no timeout and throws.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final FailureReason reasonOf(boolean netAvailable, boolean serverReachable) {
        // A missing network outranks an unreachable server.
        if (!netAvailable) return FailureReason.NET_SETI;
        if (!serverReachable) return FailureReason.NE_DOEHALO;
        return FailureReason.SERVER_MEDLENNYY;
    }

    public static final StopReason stageFor(long nowMs, long startMs) {
        List stages = stagesFor(startMs);
        // Walks from the longest timeout down and returns the first one nowMs has reached. Example
        // with startMs 10000: the order is 15000, 25000, 45000, so nowMs 30000 gives SMENA_REZHIMA
        // and nowMs 10000 gives null.
        ListIterator iterator = stages.listIterator(stages.size());
        while (iterator.hasPrevious()) {
            StopReason stage = (StopReason) iterator.previous();
            if (nowMs >= stageTimeoutMs(stage, startMs)) {
                return stage;
            }
        }
        return null;
    }

    public static final int stageLabelRes(StopReason stage) {
        switch (stage) {
            case SVYAZ_PLOHA:
                return R.string.stage_bad_connection;
            case SMENA_REZHIMA:
                return R.string.stage_mode_change;
            case VYHOD:
                return R.string.stage_exit;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final int reasonTextRes(FailureReason reason) {
        switch (reason) {
            case NET_SETI:
                return R.string.reason_no_network_text;
            case NE_DOEHALO:
                return R.string.reason_not_delivered_text;
            case SERVER_MEDLENNYY:
                return R.string.reason_server_slow_text;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
