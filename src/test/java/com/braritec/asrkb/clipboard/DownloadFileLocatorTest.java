package com.braritec.asrkb.clipboard;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Files in Download/Dimmi, with the older Download folder as a fallback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileLocatorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void primaryUnlessOnlyTheOldFolderHoldsAFile() throws IOException {
        File root = tmp.getRoot();
        // The supplier makes the temporary folder stand in as the Download root.
        DownloadFileLocator locator = new DownloadFileLocator(RuntimeEnvironment.getApplication(), () -> root);
        File primary = new File(root, "Dimmi/a.wav");
        File legacy = new File(root, DownloadFileLocator.Companion.getSubfolderName() + "/a.wav");
        assertEquals(primary, locator.resolveFile("a.wav"));
        legacy.getParentFile().mkdirs();
        // A directory at the old path does not count as a file, so the primary path still wins.
        legacy.mkdir();
        assertEquals(primary, locator.resolveFile("a.wav"));
        legacy.delete();
        // Now only the old path holds a file, so it is returned.
        legacy.createNewFile();
        assertEquals(legacy, locator.resolveFile("a.wav"));
        // The primary path wins again as soon as it exists, even as a directory.
        primary.mkdirs();
        assertEquals(primary, locator.resolveFile("a.wav"));
    }
}
