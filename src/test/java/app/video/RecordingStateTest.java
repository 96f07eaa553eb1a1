package app.video;

import static org.junit.Assert.*;

import org.junit.Test;

public class RecordingStateTest {
    @Test
    public void tapGuardRejectsTapsWithinSixtySecondsOfLastAccepted() {
        RecordingState s = new RecordingState();
        assertTrue(s.acceptTapAt(1000));
        assertFalse(s.acceptTapAt(1000));
        assertFalse(s.acceptTapAt(60999));
        assertTrue(s.acceptTapAt(61000));
        // A time earlier than the last accepted tap is accepted.
        assertTrue(s.acceptTapAt(100));
        s.reset();
        // reset keeps the last tap time. startRecording and resetTapTime clear it.
        assertFalse(s.acceptTapAt(200));
        s.startRecording();
        assertTrue(s.acceptTapAt(200));
        s.resetTapTime();
        assertTrue(s.acceptTapAt(250));
    }
}
