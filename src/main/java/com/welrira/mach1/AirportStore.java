/*
 * Provides one process-wide AirportIndex that is loaded on first use and then kept in a static
 * field. get first tries the binary cache in the app's files directory, falls back to parsing the
 * bundled CSV asset, and then writes a fresh binary cache for later launches. The method is
 * synchronized, so concurrent first calls load the index only once.
 */
package com.welrira.mach1;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class AirportStore {
    private static final String ASSET_CSV = "www/airports.csv";
    private static final String CACHE_FILE = "airports-v1.bin";
    private static final String TAG = "Mach1";
    /**
     * Stays null after a failed CSV parse, so each later get call tries loading again.
     */
    private static AirportIndex cache;

    private AirportStore() {
    }

    public static synchronized AirportIndex get(Context context) {
        if (cache != null) return cache;
        Context app = context.getApplicationContext();
        File binary = new File(app.getFilesDir(), CACHE_FILE);
        // installTime returns 0 when the package lookup fails, and then any existing cache file
        // passes the check.
        long since = installTime(app);
        // The binary cache is only trusted if written after the last app install/update
        if (binary.exists() && binary.lastModified() >= since) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(binary), 65536))) {
                cache = AirportIndex.readCache(in);
                return cache;
            } catch (Exception error) {
                Log.w(TAG, "Airport cache unreadable, rebuilding", error);
            }
        }
        try (InputStreamReader reader = new InputStreamReader(app.getAssets().open(ASSET_CSV), StandardCharsets.UTF_8)) {
            cache = AirportIndex.parseCsv(reader);
        } catch (Exception error) {
            Log.e(TAG, "Airport list missing from the app (assets/" + ASSET_CSV + ")", error);
            return null;
        }
        // A failed save only costs the faster load next time; the parsed index is still returned.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(binary), 65536))) {
            cache.writeCache(out);
        } catch (Exception error) {
            Log.w(TAG, "Could not save airport cache", error);
        }
        return cache;
    }

    private static long installTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception error) {
            return 0;
        }
    }
}
