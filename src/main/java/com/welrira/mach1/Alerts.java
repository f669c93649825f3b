/*
 * Keeps the airport-alert state and actions that the activity, the page bridge and the background
 * worker all share. One private SharedPreferences file holds the on/off flag, the last airport
 * notified with its time, and the last check's time and result text. Every method reaches that
 * file through prefs(), so all callers see the same store. enable() and checkNow() queue
 * HourlyCheckWorker runs through WorkManager, and the worker calls back into notifyAtAirport(),
 * recentlyAsked() and saveResult(). The permission helpers gate both the worker and the setup
 * ladder in MainActivity.
 */
package com.welrira.mach1;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shared pieces of the "you're at an airport" alert: the notification itself,
 * the SharedPreferences flag that remembers whether the user turned it on, and
 * the permission/status helpers the web page asks about.
 */
public final class Alerts {

    /**
     * ensureChannel creates the channel under this id once, and notifyAtAirport posts to it.
     */
    static final String CHANNEL_ID = "airport_alerts";
    /**
     * A single fixed id means a new alert replaces any alert still showing. DismissReceiver
     * cancels the alert by this same id.
     */
    static final int NOTIFICATION_ID = 1001;

    /**
     * These are unique-work names. The periodic name lets enable() keep an existing schedule and
     * lets disable() cancel it, and the one-off name lets checkNow() replace a queued check.
     */
    static final String PERIODIC_WORK = "mach1-hourly-airport-check";
    static final String ONE_OFF_WORK = "mach1-airport-check-now";

    // After we have asked about an airport, do not ask again for the same one
    // until this much time passes.
    static final long SAME_PLACE_QUIET_HOURS = 8;

    /**
     * All keys below live in this one private file. K_LAST_CODE holds "code|name" and K_LAST_TIME
     * holds its epoch millis; notifyAtAirport writes both together.
     */
    private static final String PREFS = "mach1_alerts";
    static final String K_ENABLED = "enabled";
    static final String K_LAST_CODE = "last_notified_code";
    static final String K_LAST_TIME = "last_notified_time";
    static final String K_LAST_CHECK = "last_check";
    static final String K_LAST_RESULT = "last_result";

    private Alerts() {}

    /**
     * Goes through the application context, so an activity and the worker read the same
     * preferences whichever Context they pass.
     */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false, so alerts stay off until enable() has run.
     */
    static boolean isEnabled(Context c) {
        return prefs(c).getBoolean(K_ENABLED, false);
    }

    // ---- Lifecycle ------------------------------------------------------

    /** Turn the hourly check on. */
    static void enable(Context c) {
        // The flag is written before scheduling. HourlyCheckWorker drops any unforced run that
        // finds it false.
        prefs(c).edit().putBoolean(K_ENABLED, true).apply();

        // Runs roughly hourly, with a 15-minute flex window at the end of each hour in which
        // WorkManager may start the run.
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                HourlyCheckWorker.class, 1, TimeUnit.HOURS,
                15, TimeUnit.MINUTES)
                .addTag(PERIODIC_WORK)
                .build();
        // KEEP leaves an already scheduled periodic check untouched, so calling enable() again
        // does not reset its timing.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, periodic);
    }

    /**
     * Clears the flag as well as the schedule, so an unforced run that still starts finds alerts
     * off and returns without doing anything.
     */
    static void disable(Context c) {
        prefs(c).edit().putBoolean(K_ENABLED, false).apply();
        WorkManager.getInstance(c).cancelUniqueWork(PERIODIC_WORK);
    }

    /**
     * One check, right now. Used by the "check now" button and right after turning
     * the alert on.
     *
     * @param force true for a deliberate tap of the button. A button tap must show
     *              a result even when it just says "you are not at an airport".
     */
    static void checkNow(Context c, boolean force) {
        // The force flag reaches the worker as input data under HourlyCheckWorker.IN_FORCE.
        OneTimeWorkRequest one = new OneTimeWorkRequest.Builder(HourlyCheckWorker.class)
                .setInputData(new Data.Builder()
                        .putBoolean(HourlyCheckWorker.IN_FORCE, force)
                        .build())
                .build();
        // REPLACE, not KEEP: a fresh tap must always run, not be swallowed because a
        // check is already queued.
        WorkManager.getInstance(c).enqueueUniqueWork(ONE_OFF_WORK, ExistingWorkPolicy.REPLACE, one);
    }

    // ---- Permissions ----------------------------------------------------

    /** Foreground location only. This is all that is needed to see your position. */
    static boolean hasForegroundLocation(Context c) {
        // Either grant counts: coarse location alone still yields a position, only a less precise
        // one.
        return granted(c, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(c, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static boolean hasFineLocation(Context c) {
        return granted(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Location that keeps working with the app in the background. Required before
     * the hourly check can see your position.
     *
     * Only meaningful on Android 10 (API 29) or newer: older versions folded it
     * into the ordinary location permission.
     */
    static boolean hasBackgroundLocation(Context c) {
        if (Build.VERSION.SDK_INT < 29) return hasForegroundLocation(c);
        return granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    static boolean canNotify(Context c) {
        // From API 33, posting needs POST_NOTIFICATIONS at runtime. Older versions only have the
        // settings switch, which is checked below.
        if (Build.VERSION.SDK_INT >= 33
                && !granted(c, Manifest.permission.POST_NOTIFICATIONS)) {
            return false;
        }
        // Notifications can also be switched off by the user in system settings,
        // which areNotificationsEnabled() catches.
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /** Whether the system has exempted this app from battery optimization. */
    static boolean batteryUnrestricted(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as restricted.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    private static boolean granted(Context c, String perm) {
        return ContextCompat.checkSelfPermission(c, perm) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- Notification ---------------------------------------------------

    static void ensureChannel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early if the channel already exists, so calling this at every launch and every
        // post creates the channel only once.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Airport alerts", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Asks if you're travelling when you're at an airport or airstrip");
        nm.createNotificationChannel(ch);
    }

    static void notifyAtAirport(Context c, AirportIndex.Airport a, double km) {
        if (!canNotify(c)) return;  // permission revoked or notifications off
        ensureChannel(c);

        // Tapping the notification body opens the app with the departure already
        // filled in.
        PendingIntent open = PendingIntent.getActivity(
                c, 1,
                MainActivity.startIntent(c, a.code, a.lat, a.lon),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Request codes 1 and 2 keep the open and dismiss PendingIntents distinct.
        // FLAG_UPDATE_CURRENT lets a later alert replace the open intent's extras with the new
        // airport.
        PendingIntent dismiss = PendingIntent.getBroadcast(
                c, 2, new Intent(c, DismissReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An airport with an empty code shows just its name, with no empty parentheses.
        String place = a.name + (a.code.isEmpty() ? "" : " (" + a.code + ")");
        // TYPE_MAIN reads as airport, TYPE_SEAPLANE as seaplane base, and every other value as
        // airstrip.
        String kind = a.type == AirportIndex.TYPE_MAIN ? "airport"
                : a.type == AirportIndex.TYPE_SEAPLANE ? "seaplane base" : "airstrip";

        // The body tap and the "Yes" action fire the same open intent. setAutoCancel removes the
        // notification when the body is tapped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_plane)
                .setColor(0xFF4FB3FF)
                .setContentTitle("Travelling? You're at " + a.name)
                .setContentText("Tap to start Mach1 with this " + kind + " as your departure.")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        "Mach1 noticed you're at " + place + ". Tap \"Yes, start Mach1\" and it "
                        + "opens with this " + kind + " already set as your departure, so you only "
                        + "choose where you're going."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(open)
                .addAction(0, "Yes, start Mach1", open)
                .addAction(0, "No", dismiss);

        try {
            NotificationManagerCompat.from(c).notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
            // Permission was revoked between the check and the notify. Nothing to do.
        }

        // The quiet period starts here even if notify() threw, because this write follows the try
        // block. The "code|name" key must match the one recentlyAsked() builds.
        prefs(c).edit()
                .putString(K_LAST_CODE, a.code + "|" + a.name)
                .putLong(K_LAST_TIME, System.currentTimeMillis())
                .apply();
    }

    /** Did we already ask about this exact airport recently enough to stay quiet? */
    static boolean recentlyAsked(Context c, AirportIndex.Airport a) {
        SharedPreferences p = prefs(c);
        // A match needs both the code and the name to be equal, in the same form notifyAtAirport
        // stores.
        String key = a.code + "|" + a.name;
        long t = p.getLong(K_LAST_TIME, 0);
        // Example: the same key asked 3 hours ago gives 3 h < 8 h, so the result is true. The same
        // key asked 9 hours ago, or a different airport, gives false.
        return key.equals(p.getString(K_LAST_CODE, ""))
                && (System.currentTimeMillis() - t) < TimeUnit.HOURS.toMillis(SAME_PLACE_QUIET_HOURS);
    }

    /**
     * Overwrites the previous result. NativeBridge.status() returns these two values to the page.
     */
    static void saveResult(Context c, String html) {
        prefs(c).edit()
                .putLong(K_LAST_CHECK, System.currentTimeMillis())
                .putString(K_LAST_RESULT, html)
                .apply();
    }

    /**
     * Distances under 10 km get one decimal, and larger ones are rounded to whole km: 3.46 gives
     * "3.5 km" and 12.6 gives "13 km". Locale.US keeps a dot as the decimal separator.
     */
    static String km(double d) {
        return d < 10 ? String.format(Locale.US, "%.1f km", d) : Math.round(d) + " km";
    }
}
