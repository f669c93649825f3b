/*
 * Removes the posted airport alert when its "No" action fires, using the fixed id from Alerts. It
 * writes no state of its own.
 */
package com.welrira.mach1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * "No" on the notification: just remove it. The same-airport quiet period is
 * already set when the notification is posted, so this needs to do nothing else.
 */
public class DismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        NotificationManagerCompat.from(ctx).cancel(Alerts.NOTIFICATION_ID);
    }
}
