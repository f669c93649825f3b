/*
 * Stand-in for Google Play services' LocationServices, which needs the Google Play services app on
 * a device. Only what Mach1 calls: it hands out the stand-in FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
