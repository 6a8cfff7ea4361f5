// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): an icon image, as a bitmap or a resource id.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * The SDK's BitmapDescriptor exposes no image; getBitmap exists only in this stub.
 */
public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image, a resource being drawn once with the map's context. */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null) {
            Drawable drawable = context.getDrawable(resourceId);
            int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
