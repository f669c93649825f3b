/*
 * Checks the background airport check that Alerts queues through WorkManager: a run started from
 * the page, the hourly run, and the gates that stop a run early. Each test starts WorkManager
 * afresh through AppHost, queues work, and waits for the unique one-off work to finish. It then
 * reads the result text Alerts stored in its preferences, which is also the text the page shows.
 * The forced flag passed to checkNow decides whether the unforced-only gates apply.
 */
package com.welrira.mach1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HourlyCheckWorkerTest {

    /**
     * The text stored after an alert is posted. It is shared by the page-triggered run and the
     * hourly run.
     */
    private static final String AT_HEATHROW =
            "At London Heathrow Airport \u2014 sent the \"Travelling?\" notification.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startWorkManager() throws Exception {
        AppHost.startWorkManager();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Queues a check, blocks until every run under the one-off unique name has finished, and
     * returns the stored result. The result is null if nothing was stored.
     */
    private String check(boolean force) throws Exception {
        Alerts.checkNow(app, force);
        AppHost.awaitFinished(app, Alerts.ONE_OFF_WORK);
        return AppHost.lastResult(app);
    }

    /** Job 7: the page's "Check now" at Heathrow posts the alert, and the page shows the result. */
    @Test
    public void checkNowAtAnAirportPostsTheAlert() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // A fix about half a kilometre from the airport point used elsewhere, with 30 m accuracy,
        // well within the reach the checks expect.
        AppHost.fixAt(app, 51.4700, -0.4543, 30f);
        // The bridge is the object the activity exposes to the page, so this goes through the same
        // path as a tap in the page.
        NativeBridge bridge = AppHost.bridgeOf(AppHost.launch(app).get());
        bridge.checkNow();
        AppHost.awaitFinished(app, Alerts.ONE_OFF_WORK);

        // status() reports the same stored result as JSON, which is how the page learns the
        // outcome.
        assertEquals(AT_HEATHROW, new JSONObject(bridge.status()).getString("lastResult"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Alerts.NOTIFICATION_ID);
        assertEquals("Travelling? You're at London Heathrow Airport",
                n.extras.getString(Notification.EXTRA_TITLE));
        // The first action is the positive one and the second is the dismissing "No".
        assertEquals("Yes, start Mach1", n.actions[0].title.toString());
        assertEquals("No", n.actions[1].title.toString());
    }

    /**
     * Job 8: the hourly work from Alerts.enable runs the check unforced, and a second unforced run
     * at the same airport stays quiet. WorkManager's clock is Robolectric's here, so the first
     * period can pass.
     */
    @Test
    @Config(instrumentedPackages = "androidx.work")
    public void hourlyCheckRunsAndStaysQuietAtTheSameAirport() throws Exception {
        // Background location is granted as well, because an unforced run refuses to work with
        // foreground location alone.
        grant(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AppHost.fixAt(app, 51.4700, -0.4543, 30f);
        Alerts.enable(app);
        // Each step advances the main looper one fake minute, so the periodic work's first run can
        // come due within the loop.
        AppHost.runUntil(() -> AppHost.lastResult(app) != null, Duration.ofMinutes(1));
        assertEquals(AT_HEATHROW, AppHost.lastResult(app));

        // The hourly run already posted for this airport, so an unforced check within the quiet
        // period reports instead of posting again.
        assertEquals("At London Heathrow Airport (already asked earlier).", check(false));
    }

    /** The worker's gates, in the order it meets them. */
    @Test
    public void gatesStopTheCheckWithTheirReason() throws Exception {
        // Alerts are off and the run is unforced, so it must stop before recording even a check
        // time.
        check(false);
        assertTrue("an unforced run with alerts off stores nothing",
                Alerts.prefs(app).getLong(Alerts.K_LAST_CHECK, 0) == 0);

        String skipped = "Skipped: location permission is not set to \"Allow all the time\".";
        // Forcing skips the enabled check but not the permission check, and no location permission
        // is held yet.
        assertEquals(skipped, check(true));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Alerts.prefs(app).edit().putBoolean(Alerts.K_ENABLED, true).apply();
        // With foreground location and alerts on, an unforced run still stops at the background
        // location gate. The forced run on the next check gets past it.
        assertEquals("an unforced run needs background location", skipped, check(false));

        // Permission is held but no fix has been fed, so the run stops at the missing position.
        assertEquals("No position found (no GPS signal).", check(true));
        AppHost.fixAt(app, 51.4700, -0.4543, 3000f);
        // A ±3000 m fix is refused before any airport lookup.
        assertEquals("Position too rough (\u00b13000 m) to tell which airport.", check(true));
        AppHost.fixAt(app, 51.5074, -0.1278, 20f);
        // A fix in central London matches no airport's reach, so the nearest one is named. Its
        // distance uses the whole-km format for values of ten and above.
        assertEquals("Not at an airport. Nearest: London City Airport, 13 km away.", check(true));
    }
}
