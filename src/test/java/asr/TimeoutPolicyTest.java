package asr;

import static asr.StopReason.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class TimeoutPolicyTest {
    @Test
    public void stagesHaveTheirTimeoutsAndWholeSecondDeadlines() {
        assertEquals(Arrays.asList(SVYAZ_PLOHA, SMENA_REZHIMA, VYHOD), TimeoutPolicy.stagesFor(0));
        // The result is 25000 for short input and 45000 for long input.
        assertEquals(25000, TimeoutPolicy.smenaTimeoutMs(9999));
        assertEquals(32500, TimeoutPolicy.smenaTimeoutMs(40000));
        assertEquals(45000, TimeoutPolicy.smenaTimeoutMs(90000));
        assertEquals(25000, TimeoutPolicy.stageDeadlineMs(SMENA_REZHIMA, 10000));
        // The deadline is rounded up to a whole second: 4 ms more turns 25000 into 26000.
        assertEquals(26000, TimeoutPolicy.stageDeadlineMs(SMENA_REZHIMA, 10004));
    }

    @Test
    public void modeChangeStageIsDroppedOnceItsDeadlineReachesExit() {
        assertEquals(Arrays.asList(SVYAZ_PLOHA, SMENA_REZHIMA, VYHOD), TimeoutPolicy.stagesFor(86003));
        // From here on the mode-change deadline reaches exit, so that stage is dropped.
        assertEquals(Arrays.asList(SVYAZ_PLOHA, VYHOD), TimeoutPolicy.stagesFor(86004));
        assertEquals(SVYAZ_PLOHA, TimeoutPolicy.stageFor(44999, 86004));
    }

    @Test
    public void stageForReturnsLatestStageReachedByRawTimeout() {
        // No stage is reached before 15000 ms. Exit is reached at 45000.
        assertNull(TimeoutPolicy.stageFor(14999, 0));
        assertEquals(SVYAZ_PLOHA, TimeoutPolicy.stageFor(25000, 10004));
        // Stages follow the raw time, not the rounded deadline, so 25001 already counts.
        assertEquals(SMENA_REZHIMA, TimeoutPolicy.stageFor(25001, 10004));
        assertEquals(VYHOD, TimeoutPolicy.stageFor(45000, 0));
    }

    @Test
    public void stageGateReportsEachStageOnceAndNeverGoesBack() {
        StageGate gate = new StageGate(0);
        assertNull(gate.advance(1000, false));
        assertEquals(SVYAZ_PLOHA, gate.advance(15000, false));
        assertNull(gate.advance(16000, false));
        // With true nothing is reported, and the stage is reported later with false. Going back in
        // time reports nothing.
        assertNull(gate.advance(25000, true));
        assertEquals(SMENA_REZHIMA, gate.advance(25000, false));
        assertNull(gate.advance(20000, false));
        assertEquals(VYHOD, gate.advance(50000, false));
        assertNull(gate.advance(60000, false));
    }
}
