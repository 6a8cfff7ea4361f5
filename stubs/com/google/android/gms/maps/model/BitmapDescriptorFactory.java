// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Lacks Maps' defaultMarker and fromAsset factories.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image");
        return new BitmapDescriptor(image, 0);
    }
}
