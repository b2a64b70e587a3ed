/*
 * Stand-in for Google Play services' LocationServices, which needs the Play services app on a
 * device. It hands out the stand-in FusedLocationProviderClient beside it.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
