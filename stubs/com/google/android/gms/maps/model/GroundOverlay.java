// Stand-in for Google Maps' GroundOverlay (play-services-maps): an image laid on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> live;
    private final Runnable changed;
    private final LatLngBounds bounds;
    private final BitmapDescriptor image;

    /** Made by GoogleMap.addGroundOverlay: live is the map's list of overlays, changed redraws the map. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> live, Runnable changed) {
        if (options.getImage() == null || options.getBounds() == null) throw new IllegalArgumentException("Options doesn't specify an image and a position");
        this.live = live;
        this.changed = changed;
        bounds = options.getBounds();
        image = options.getImage();
    }

    public void remove() { live.remove(this); changed.run(); }
    public LatLngBounds getBounds() { return bounds; }
    public BitmapDescriptor getImage() { return image; }
}
