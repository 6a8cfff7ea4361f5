// Stand-in for Play services' FusedLocationProviderClient (play-services-location): reads
// android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * Gives the GPS provider's last fix at once, unlike Play services' asynchronous fused lookup.
     */
    public Task<Location> getLastLocation() {
        return new Task<>(LocationServices.gps(context).getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
