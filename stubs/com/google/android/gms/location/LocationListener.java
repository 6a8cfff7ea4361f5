// Stand-in for Play services' LocationListener (play-services-location).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
