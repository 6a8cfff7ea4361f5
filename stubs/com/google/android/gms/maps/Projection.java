// Stand-in for Google Maps' Projection (play-services-maps): Web-Mercator between LatLng and the view's pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double centerX, centerY, worldSize;
    private final int width, height;

    /**
     * Tilt and bearing in the camera are ignored, so screen and map axes always line up; the SDK's
     * projection turns and tilts with them.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        worldSize = worldSize(camera.zoom, density);
        centerX = mercatorX(camera.target) * worldSize;
        centerY = mercatorY(camera.target) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(mercatorX(location) * worldSize - centerX + width / 2.0),
                (int) Math.round(mercatorY(location) * worldSize - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromMercator((centerX + point.x - width / 2.0) / worldSize, (centerY + point.y - height / 2.0) / worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    /** Width of the whole world in pixels: 256dp at zoom 0, doubling with each zoom level. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** 0..1 from west to east. */
    static double mercatorX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    /** 0..1 from north to south. */
    static double mercatorY(LatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }
}
