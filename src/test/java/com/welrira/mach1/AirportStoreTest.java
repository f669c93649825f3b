/*
 * Checks how AirportStore loads the airport list: from the bundled list the first time, and from
 * the binary cache in the files folder after that. The cache must be rebuilt when it is older than
 * the package's last update or cannot be read. Each lookup first clears the store's static
 * in-memory index through reflection, so every call goes back to the file on disk. The @After step
 * clears that index again, so an index built here never leaks into another test class.
 */
package com.welrira.mach1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirportStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the store is expected to write its cache to; the tests write to it directly to tell
     * a cache read apart from a parse of the bundled list.
     */
    private final File cacheFile = new File(app.getFilesDir(), "airports-v1.bin");

    /** The index kept in memory outlives the test: forget it, so later tests read the bundled list. */
    @After
    public void forgetIndex() throws Exception {
        AppHost.clear(AirportStore.class, "cache");
    }

    /**
     * Clearing the static index before get forces the store to load again, from the cache file or
     * from the bundled list.
     */
    private String codeAtHeathrow() throws Exception {
        AppHost.clear(AirportStore.class, "cache");
        return AirportStore.get(app).findAt(51.4706, -0.461941).airport.code;
    }

    /** Writes a one-airport list at Heathrow's position into the cache file. */
    private void writeOtherCache() throws IOException {
        // A header with only five columns is enough for parseCsv. The row has no codes, so its
        // code falls back to the ident TST.
        AirportIndex other = AirportIndex.parseCsv(new StringReader(
                "ident,type,name,latitude_deg,longitude_deg\nTST,large_airport,Test,51.4706,-0.461941\n"));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cacheFile))) {
            other.writeCache(out);
        }
    }

    /** Job 9: the bundled list is parsed, kept in the files folder, and read back from there. */
    @Test
    public void bundledListIsCachedAndReadBack() throws Exception {
        // No cache exists yet, so the bundled list is parsed and returns LHR, and the parse must
        // leave a non-empty cache file behind.
        assertEquals("LHR", codeAtHeathrow());
        assertTrue(cacheFile.length() > 0);

        writeOtherCache();
        // TST can only come from the hand-written cache, so this shows a later load reads the file
        // rather than the bundled list.
        assertEquals("TST", codeAtHeathrow());
    }

    @Test
    public void cacheIsRebuiltAfterAnUpdateOrWhenUnreadable() throws Exception {
        writeOtherCache();
        // The file's time is set before the package's lastUpdateTime (2,000,000), which marks the
        // cache as older than the installed build.
        cacheFile.setLastModified(1_000_000L);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .lastUpdateTime = 2_000_000L;
        // The stale cache holding TST is ignored and the bundled list wins.
        assertEquals("LHR", codeAtHeathrow());

        // The earlier rebuild left a fresh file time, so only the unreadable content can trigger
        // this second rebuild.
        Files.write(cacheFile.toPath(), new byte[]{1, 2, 3});
        assertEquals("LHR", codeAtHeathrow());
        // The junk was three bytes long, so a longer file means the store wrote a new cache rather
        // than just falling back in memory.
        assertTrue("rewritten", cacheFile.length() > 3);
    }
}
