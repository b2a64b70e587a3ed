/*
 * Stand-in for Google Play services' FusedLocationProviderClient, which needs the Play services
 * app on a device. It answers from Android's own LocationManager, through the real Task of
 * play-services-tasks.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the GPS and network providers, or null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return Tasks.forResult(network == null || gps != null && gps.getTime() >= network.getTime() ? gps : network);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
