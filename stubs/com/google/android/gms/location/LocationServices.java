// Stand-in for Play services' LocationServices (play-services-location): the fused location provider,
// handing on to android.location.LocationManager's GPS provider, so a run can feed positions there.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    private LocationServices() {}

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> listening = new HashMap<>();

        // Connection state is not checked here; the client only supplies a context.
        @Override public Location getLastLocation(GoogleApiClient client) {
            return gps(client.getContext()).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener gpsListener = listener::onLocationChanged;
            listening.put(listener, gpsListener);
            // Priority and interval are ignored. Only GPS is asked, with the fastest interval as
            // its minimum time and no distance limit, and fixes always arrive on the main looper.
            gps(client.getContext()).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f, gpsListener, Looper.getMainLooper());
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener gpsListener = listening.remove(listener);
            if (gpsListener != null) gps(client.getContext()).removeUpdates(gpsListener);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    static LocationManager gps(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
