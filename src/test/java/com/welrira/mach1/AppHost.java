package com.welrira.mach1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's parts that Robolectric skips: creating the manifest's InitializationProvider,
 * which starts WorkManager as on a device, after clearing the process-wide singletons that an
 * earlier test's application left behind; and running the main looper while work runs.
 */
final class AppHost {

    private AppHost() {}

    static void startWorkManager() throws Exception {
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class,
                "com.welrira.mach1.androidx-startup");
    }

    /** Sets a private static field back to null. */
    static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper, a step of fake time at a time, until done, for a minute at most. */
    static void runUntil(Callable<Boolean> done, Duration step) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until every run queued under the unique name has finished. */
    static void awaitFinished(Context c, String uniqueName) throws Exception {
        WorkManager wm = WorkManager.getInstance(c);
        runUntil(() -> {
            List<WorkInfo> infos = wm.getWorkInfosForUniqueWork(uniqueName).get();
            return !infos.isEmpty() && infos.stream().allMatch(i -> i.getState().isFinished());
        }, Duration.ofSeconds(1));
    }

    /** A fresh GPS fix, fed to the platform LocationManager. */
    static void fixAt(Context c, double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(c.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    static String lastResult(Context c) {
        return Alerts.prefs(c).getString(Alerts.K_LAST_RESULT, null);
    }

    /** MainActivity, started as the launcher starts it. */
    static ActivityController<MainActivity> launch(Context c) {
        return Robolectric.buildActivity(MainActivity.class,
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
    }

    /**
     * Answers the permission dialog that the activity opened last, as Android does: the user
     * grants the given permissions and refuses the rest, and the result comes back through the
     * activity's permission callback.
     */
    static void answerPermissionDialog(Activity a, String... granted) {
        Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(a.getApplication()).grantPermissions(granted);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) results[i] = a.checkSelfPermission(asked[i]);
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static WebView webOf(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static NativeBridge bridgeOf(MainActivity a) {
        return (NativeBridge) shadowOf(webOf(a)).getJavascriptInterface("Mach1Native");
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
