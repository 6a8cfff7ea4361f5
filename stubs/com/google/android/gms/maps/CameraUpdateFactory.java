// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only three camera moves here; Maps' factory also has zoomTo, zoomIn, scrollBy and
 * newCameraPosition.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    /** The largest zoom that shows the bounds with padding pixels left on each side, centred on them. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h, d) -> {
            double west = Projection.mercatorX(bounds.southwest), east = Projection.mercatorX(bounds.northeast);
            if (east < west) east += 1.0;
            double north = Projection.mercatorY(bounds.northeast), south = Projection.mercatorY(bounds.southwest);
            double scale = Math.min((w - 2.0 * padding) / ((east - west) * 256.0 * d), (h - 2.0 * padding) / ((south - north) * 256.0 * d));
            float zoom = (float) (Math.log(scale) / Math.log(2.0));
            LatLng center = Projection.fromMercator(((west + east) / 2.0) % 1.0, (north + south) / 2.0);
            return new CameraPosition(center, zoom, 0f, 0f);
        });
    }
}
