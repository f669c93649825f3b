/*
 * Performs one airport check per run, whether the periodic schedule started it or checkNow()
 * queued it. doWork() passes through a series of gates: the enabled flag, the location
 * permissions, a usable fix, its accuracy, the bundled airport index, an airport match and the
 * quiet period. Each early exit records a short text through Alerts.saveResult, so the page can
 * show why the run stopped. Only a run that clears every gate posts the notification. Every path
 * returns success, so WorkManager never retries a run, and the next periodic run acts as the
 * retry.
 */
package com.welrira.mach1;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

/**
 * The worker that runs about once an hour, reads your position, and raises
 * the "you're at an airport" notification if it finds you at one.
 *
 * Scheduled runs need location set to "Allow all the time"; a deliberate
 * "check now" needs only foreground location. Every run stores a short result
 * text that the page shows.
 */
public class HourlyCheckWorker extends Worker {

    private static final String TAG = "Mach1";

    /** Input flag: a deliberate "check now", which ignores the quiet period and always shows a result. */
    static final String IN_FORCE = "force";

    public HourlyCheckWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    // A fix rougher than this cannot tell which airport you are at.
    private static final float MAX_ACCURACY_M = 2500f;

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Missing input, as on periodic runs, reads as false, so only checkNow(…, true) produces a
        // forced run.
        boolean force = getInputData().getBoolean(IN_FORCE, false);
        // An unforced run stops silently when alerts are off and leaves the stored result
        // untouched. This covers both scheduled runs and the check queued right after setup.
        if (!force && !Alerts.isEnabled(ctx)) return Result.success();

        // Without foreground location there is nothing to check. Scheduled runs
        // also need "Allow all the time"; a tap from the page is in the foreground
        // and does not.
        if (!Alerts.hasForegroundLocation(ctx) || (!force && !Alerts.hasBackgroundLocation(ctx))) {
            // The message mentions "Allow all the time" even when it is foreground location that
            // is missing.
            Alerts.saveResult(ctx, "Skipped: location permission is not set to \"Allow all the time\".");
            return Result.success();
        }

        // This call can block for more than a minute; currentLocation() bounds the waits.
        Location fix = currentLocation(ctx);
        if (fix == null) {
            Alerts.saveResult(ctx, "No position found (no GPS signal).");
            return Result.success();
        }

        // A fix without an accuracy value is accepted as it is. Example: ±3000 m is rejected and
        // ±40 m passes.
        if (fix.hasAccuracy() && fix.getAccuracy() > MAX_ACCURACY_M) {
            Alerts.saveResult(ctx, "Position too rough (\u00b1" + Math.round(fix.getAccuracy())
                    + " m) to tell which airport.");
            return Result.success();
        }

        AirportIndex index = AirportStore.get(ctx);
        // A null index ends the run with a message rather than a failed result.
        if (index == null) {
            Alerts.saveResult(ctx, "Airport list missing from the app.");
            return Result.success();
        }

        // findAt decides whether the position counts as being at an airport. nearest() is
        // consulted only to word the message when it does not.
        AirportIndex.Match at = index.findAt(fix.getLatitude(), fix.getLongitude());
        if (at == null) {
            AirportIndex.Match near = index.nearest(fix.getLatitude(), fix.getLongitude());
            // Example text: "Not at an airport. Nearest: <name>, 3.5 km away."
            Alerts.saveResult(ctx, near == null
                    ? "Not at an airport."
                    : "Not at an airport. Nearest: " + near.airport.name + ", "
                            + Alerts.km(near.km) + " away.");
            return Result.success();
        }

        // Ask once per airport, not once per hour.
        // ...unless this was a deliberate "check now".
        if (!force && Alerts.recentlyAsked(ctx, at.airport)) {
            // A forced run skips this branch, so a tap posts the alert again and restarts the
            // quiet period.
            Alerts.saveResult(ctx, "At " + at.airport.name + " (already asked earlier).");
            return Result.success();
        }

        // Posting also records the airport and time that recentlyAsked() checks on later runs.
        Alerts.notifyAtAirport(ctx, at.airport, at.km);
        Alerts.saveResult(ctx, "At " + at.airport.name + " \u2014 sent the \"Travelling?\" notification.");
        return Result.success();
    }

    /**
     * Get a position to compare against the airport list.
     *
     * Asks for a current fix with a time bound, and falls back to the last known
     * position only if that is less than 20 minutes old. It blocks on the
     * fused-location tasks, which is fine on the worker's background thread.
     */
    private Location currentLocation(Context ctx) {
        // Both attempts below use this one client, first for a fresh fix and then for the cached
        // one.
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(ctx);
        // Without fine location the OS will not give a precise fix at all.
        int priority = Alerts.hasFineLocation(ctx)
                ? Priority.PRIORITY_HIGH_ACCURACY
                : Priority.PRIORITY_BALANCED_POWER_ACCURACY;

        // The token is cancelled only when the request throws or the wait times out, which stops
        // the still-pending request.
        CancellationTokenSource cancel = new CancellationTokenSource();
        try {
            CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                    .setPriority(priority)
                    // Accept a fix up to five minutes old.
                    .setMaxUpdateAgeMillis(TimeUnit.MINUTES.toMillis(5))
                    .setDurationMillis(TimeUnit.SECONDS.toMillis(60))
                    .build();

            // The request itself gives up after 60 s, and the 75 s wait leaves it room to report
            // before the await throws a timeout.
            Task<Location> task = client.getCurrentLocation(request, cancel.getToken());
            // Bound how long we wait, so a slow provider never pins the worker.
            Location fix = Tasks.await(task, 75, TimeUnit.SECONDS);
            // A null result, meaning no fix arrived within the duration, falls through to the last
            // known position just as an exception does.
            if (fix != null) return fix;
        } catch (Exception e) {
            cancel.cancel();
            Log.w(TAG, "getCurrentLocation failed, trying last known position", e);
        }

        // Only a recent last known position counts; an older one may name an
        // airport you have already left.
        try {
            // Example: a last fix from 12 minutes ago is used. One from 25 minutes ago is not, and
            // the method then returns null.
            Location last = Tasks.await(client.getLastLocation(), 10, TimeUnit.SECONDS);
            if (last != null
                    && System.currentTimeMillis() - last.getTime() < TimeUnit.MINUTES.toMillis(20)) {
                return last;
            }
        } catch (Exception e) {
            Log.w(TAG, "getLastLocation failed", e);
        }
        // Null makes doWork() record "No position found".
        return null;
    }
}
