/*
 * Checks two pieces of Alerts: how a distance is written for the user, and the quiet period after
 * an alert. The quiet period is kept in Alerts' shared preferences: notifyAtAirport records the
 * airport and the time, and recentlyAsked compares against them. The test shifts the stored time
 * directly to probe where the window ends.
 */
package com.welrira.mach1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void kmShowsOneDecimalBelowTenAndWholeKmAbove() {
        // 3.46 is under ten, so one decimal, rounded to 3.5. 12.6 is above ten, so it is rounded
        // to the whole number 13.
        assertEquals("3.5 km", Alerts.km(3.46));
        assertEquals("13 km", Alerts.km(12.6));
    }

    @Test
    public void quietPeriodCoversTheSameAirportForEightHours() throws IOException {
        // The notification permission is granted first, so notifyAtAirport can post and record
        // what it sent.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AirportIndex index = AirportIndex.parseCsv(new StringReader(
                "ident,type,name,latitude_deg,longitude_deg\n"
                + "A,small_airport,Field,1,1\n"
                + "B,small_airport,Other Field,2,2\n"));
        Alerts.notifyAtAirport(app, index.get(0), 0.2);

        // The quiet period is tied to the airport: the other airport B is not covered by the alert
        // for A.
        assertTrue(Alerts.recentlyAsked(app, index.get(0)));
        assertFalse(Alerts.recentlyAsked(app, index.get(1)));
        // Moving the stored time seven hours back still falls inside the window, and nine hours
        // back (the next check) falls outside it, so the window ends between those two points.
        Alerts.prefs(app).edit().putLong(Alerts.K_LAST_TIME,
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(7)).apply();
        assertTrue(Alerts.recentlyAsked(app, index.get(0)));
        Alerts.prefs(app).edit().putLong(Alerts.K_LAST_TIME,
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(9)).apply();
        assertFalse(Alerts.recentlyAsked(app, index.get(0)));
    }
}
