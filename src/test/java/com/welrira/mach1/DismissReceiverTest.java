/*
 * Checks that the notification's second action removes the alert. The test posts the alert for the
 * airport the store finds at the given position, fires that action's PendingIntent, and drains the
 * main looper so the broadcast reaches its receiver before the notification is looked up again.
 */
package com.welrira.mach1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DismissReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Job 11: "No" on the alert removes it. */
    @Test
    public void noActionRemovesTheAlert() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The airport comes from AirportStore, so the bundled list is parsed here if no index is
        // cached in memory.
        Alerts.notifyAtAirport(app, AirportStore.get(app).findAt(51.4706, -0.461941).airport, 0.1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(Alerts.NOTIFICATION_ID);
        assertNotNull(n);

        // actions[1] is the "No" action; the button titles are checked in HourlyCheckWorkerTest.
        n.actions[1].actionIntent.send();
        // The broadcast is delivered only when the main looper runs, so without this idle the
        // notification would still be present.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(Alerts.NOTIFICATION_ID));
    }
}
