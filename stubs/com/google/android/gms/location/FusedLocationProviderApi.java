// Stand-in for Play services' FusedLocationProviderApi (play-services-location); LocationServices.FusedLocationApi
// implements it on android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Declares three calls only; Play services' interface also has flushLocations, setMockMode and
 * more.
 */
public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);
    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
