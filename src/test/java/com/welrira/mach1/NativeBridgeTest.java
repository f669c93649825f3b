/*
 * Checks NativeBridge, the object the activity exposes to the page, for its effects on
 * permissions, WorkManager, system settings and the window. Before each test WorkManager is
 * started afresh and the activity is launched, so every test gets its own bridge and work queue.
 * Most actions end by running the TOLD script in the WebView, which tells the page to re-read its
 * status. The setup ladder asks one permission per dialog, and the tests answer each dialog
 * through AppHost.
 */
package com.welrira.mach1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    /**
     * The script the bridge runs to make the page re-read its status. It does nothing if the page
     * has not defined the function.
     */
    private static final String TOLD = "window.mach1NativeChanged && window.mach1NativeChanged()";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private NativeBridge bridge;

    @Before
    public void launch() throws Exception {
        AppHost.startWorkManager();
        activity = AppHost.launch(app).get();
        bridge = AppHost.bridgeOf(activity);
    }

    /**
     * Lists every run queued under one unique name. The tests read the first entry's state.
     */
    private List<WorkInfo> work(String uniqueName) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
    }

    /**
     * The first permission of the most recent request, which is the rung the ladder is on.
     */
    private String lastRequested() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    /** Job 4: the page reads its status as JSON. */
    @Test
    public void statusReportsPermissionsResultsAndVersion() throws Exception {
        // hasLocation follows the live permission state, with no caching between the two calls.
        assertFalse(bridge.hasLocation());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(bridge.hasLocation());

        JSONObject s = new JSONObject(bridge.status());
        assertFalse(s.getBoolean("enabled"));
        assertTrue(s.getBoolean("location"));
        assertFalse(s.getBoolean("backgroundLocation"));
        assertFalse(s.getBoolean("notifications"));
        assertFalse(s.getBoolean("batteryUnrestricted"));
        // With nothing stored yet, the last check time is 0 and the last result is an empty string
        // rather than null.
        assertEquals(0, s.getLong("lastCheck"));
        assertEquals("", s.getString("lastResult"));
        // The version is the versionName of the installed package.
        assertEquals("1.0", s.getString("version"));
    }

    /**
     * Job 5: the ladder asks one permission at a time; all granted, it enables alerts, schedules
     * the hourly work, queues an unforced check, asks for the battery exemption and tells the page.
     */
    @Test
    public void setupWalksTheLadderAndEnablesAlerts() throws Exception {
        // Asked about Heathrow just now, so only a forced check would post again.
        AppHost.fixAt(app, 51.4706, -0.461941, 20f);
        // The stored value pairs code and name with a bar. A record made just now puts Heathrow
        // inside the quiet period for the check queued below.
        Alerts.prefs(app).edit().putString(Alerts.K_LAST_CODE, "LHR|London Heathrow Airport")
                .putLong(Alerts.K_LAST_TIME, System.currentTimeMillis()).apply();

        // One permission is requested per step, each only after the previous one has been
        // answered.
        bridge.setupAlerts();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, lastRequested());
        AppHost.answerPermissionDialog(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, lastRequested());
        AppHost.answerPermissionDialog(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, lastRequested());
        // Alerts stay off while any rung is unanswered, so a ladder abandoned midway never enables
        // them.
        assertFalse(Alerts.isEnabled(app));
        AppHost.answerPermissionDialog(activity, Manifest.permission.POST_NOTIFICATIONS);

        assertTrue(Alerts.isEnabled(app));
        // The periodic work is queued but has not run yet.
        assertEquals(WorkInfo.State.ENQUEUED, work(Alerts.PERIODIC_WORK).get(0).getState());
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery exemption request names this app's package as its data URI.
        assertEquals("package:com.welrira.mach1", battery.getDataString());
        assertEquals(TOLD, shadowOf(AppHost.webOf(activity)).getLastEvaluatedJavascript());

        // The check queued by the setup is unforced, so it hits the quiet period recorded at the
        // start.
        AppHost.awaitFinished(app, Alerts.ONE_OFF_WORK);
        assertEquals("At London Heathrow Airport (already asked earlier).", AppHost.lastResult(app));
    }

    /** The ladder's refusal rule: a refused rung ends the setup and enables nothing. */
    @Test
    public void refusedRungStopsTheSetup() throws Exception {
        bridge.setupAlerts();
        AppHost.answerPermissionDialog(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting nothing answers the background rung as refused.
        AppHost.answerPermissionDialog(activity);  // "Allow all the time" refused

        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, lastRequested());
        // The fine location and background dialogs were both consumed by the answers above; no
        // later dialog, neither notifications nor battery, was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(Alerts.isEnabled(app));
        assertTrue(work(Alerts.PERIODIC_WORK).isEmpty());
        // The page is still told, so it can show that the setup stopped.
        assertEquals(TOLD, shadowOf(AppHost.webOf(activity)).getLastEvaluatedJavascript());
    }

    /** Job 6: turning alerts off clears the flag, cancels the hourly work and tells the page. */
    @Test
    public void disableClearsFlagAndCancelsHourlyWork() throws Exception {
        // Alerts are enabled directly so that periodic work exists for disableAlerts to cancel.
        Alerts.enable(app);
        bridge.disableAlerts();

        assertFalse(Alerts.isEnabled(app));
        // The work stays listed under its unique name, now CANCELLED rather than gone.
        assertEquals(WorkInfo.State.CANCELLED, work(Alerts.PERIODIC_WORK).get(0).getState());
        assertEquals(TOLD, shadowOf(AppHost.webOf(activity)).getLastEvaluatedJavascript());
    }

    /** Job 12: the settings shortcuts, and the app's page when the battery request cannot open. */
    @Test
    public void settingsShortcutsOpenTheSystemPages() {
        // Opens the system details page for this app, addressed by a package URI.
        bridge.openAppSettings();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.welrira.mach1", details.getDataString());

        // Robolectric does not check intents by default here, so the battery request opens as is.
        bridge.openBatterySettings();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // A device where only the app's settings page can open.
        shadowOf(app).checkActivities(true);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        // The battery request has no resolver now, so the bridge falls back to the app's details
        // page.
        bridge.openBatterySettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Job 13: the page keeps the screen on, and lets it go. */
    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        // The flag is set on the activity's window and is cleared again by keepScreenOn(false).
        bridge.keepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.keepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
