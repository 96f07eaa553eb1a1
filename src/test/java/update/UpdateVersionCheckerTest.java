package update;

import static org.junit.Assert.*;

import org.junit.Test;

public class UpdateVersionCheckerTest {
    private static boolean notNewer(String file, String installed) {
        return UpdateVersionChecker.INSTANCE.isApkNotNewer(file, installed);
    }

    @Test
    public void comparesFileVersionNumericallyWithInstalled() {
        assertTrue(notNewer("bibi-keyboard-1.2.3.apk", "1.2.3"));
        assertTrue(notNewer("bibi-keyboard-1.2.3.apk", "1.2.4"));
        assertFalse(notNewer("bibi-keyboard-1.2.3.apk", "1.2.2"));
        // Parts compare as numbers: 10 beats 9, where string order would not.
        assertFalse(notNewer("bibi-keyboard-1.10.apk", "1.9"));
        assertTrue(notNewer("bibi-keyboard-1.2.apk", "1.2.0"));
        assertFalse(notNewer("bibi-keyboard-1.2.0.1.apk", "1.2"));
        assertTrue(notNewer("bibi-keyboard-1.3-beta.apk", "1.3"));
    }

    @Test
    public void malformedNamesAndBlankInstalled() {
        assertTrue(notNewer("other-1.0.apk", "9.9"));
        assertFalse(notNewer("bibi-keyboard-1.0.zip", "9.9"));
        assertFalse(notNewer("bibi-keyboard-1.0.apk", " "));
    }
}
