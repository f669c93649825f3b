/*
 * Stand-in for Google Play services' fused location client, which needs the Google Play services
 * app on a device. It reads the platform LocationManager instead: a recent enough last known fix
 * is given at once, else the provider that the priority calls for (GPS for high accuracy) is asked
 * for one fix, given up after the request's duration or when the token is cancelled.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        Location last = newestLastKnown();
        if (last != null && System.currentTimeMillis() - last.getTime() <= request.maxUpdateAgeMillis) {
            return Tasks.forResult(last);
        }
        String provider = request.priority == Priority.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        OneFix one = new OneFix();
        manager.requestLocationUpdates(provider, 0, 0f, one, Looper.getMainLooper());
        one.handler.postDelayed(one, request.durationMillis);
        if (token != null) token.onCanceledRequested(one::run);
        return one.result.getTask();
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(newestLastKnown());
    }

    private Location newestLastKnown() {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
        }
        return newest;
    }

    /** One request for a single fix; running it ends the request without one. */
    private final class OneFix implements LocationListener, Runnable {
        final TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onLocationChanged(Location fix) {
            end(fix);
        }

        @Override
        public void run() {
            end(null);
        }

        private void end(Location fix) {
            manager.removeUpdates(this);
            handler.removeCallbacks(this);
            result.trySetResult(fix);
        }
    }
}
