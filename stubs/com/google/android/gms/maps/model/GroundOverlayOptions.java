// Stand-in for Google Maps' GroundOverlayOptions (play-services-maps).
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private LatLngBounds bounds;
    private BitmapDescriptor image;

    /**
     * Only bounds placement; Maps' position(location, width) is absent.
     */
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) { this.bounds = bounds; return this; }
    public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }

    public LatLngBounds getBounds() { return bounds; }
    public BitmapDescriptor getImage() { return image; }
}
