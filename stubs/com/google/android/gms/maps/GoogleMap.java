// Stand-in for Google Maps' GoogleMap (play-services-maps): keeps markers, polylines and ground overlays
// in memory, moves a Web-Mercator camera over the MapView's size and calls the click and camera listeners.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable redraw;
    private final Runnable idle = this::cameraIdle;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;

    GoogleMap(MapView view) {
        this.view = view;
        redraw = view::invalidate;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw, this::showInfoWindow);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays, redraw);
        groundOverlays.add(overlay);
        redraw.run();
        return overlay;
    }

    /** What the map holds now (not in the real SDK: the stand-in's own view of what is drawn). */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<GroundOverlay> getGroundOverlays() { return new ArrayList<>(groundOverlays); }

    public CameraPosition getCameraPosition() { return camera; }
    /**
     * Fixed here; in the SDK the maximum depends on the map type and the camera position.
     */
    public float getMaxZoomLevel() { return 21f; }
    public float getMinZoomLevel() { return 2f; }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(camera, width(), height(), density());
        float zoom = Float.isNaN(next.zoom) ? getMinZoomLevel() : Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        redraw.run();
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    /** Lands at once; the idle listener hears of it once the main thread is free, as after an animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void cameraIdle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; redraw.run(); }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    /**
     * Only stores the flag; the SDK throws SecurityException when location permission has not been
     * granted.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** A tap at view pixel (x, y): on the info window, the topmost marker there, or else the map. */
    void click(int x, int y) {
        if (infoWindowMarker != null && view.infoWindowArea.contains(x, y)) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            return;
        }
        Projection projection = getProjection();
        Marker hit = null;
        int slop = Math.round(24 * density());
        for (Marker m : markers) {
            Point p = projection.toScreenLocation(m.getPosition());
            if (m.isVisible() && Math.abs(p.x - x) <= slop && Math.abs(p.y - y) <= slop && (hit == null || m.getZIndex() >= hit.getZIndex())) hit = m;
        }
        infoWindowMarker = null;
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                infoWindowMarker = hit;
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
        redraw.run();
    }

    /** Shows the marker's info window, as a tap on it does. */
    private void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        redraw.run();
    }

    /** The info window of the last marker tapped or shown, from the adapter or its title; null when none shows
     *  (public, not in the real SDK: the stand-in's own view of what is drawn). */
    public View infoWindow() {
        Marker marker = infoWindowMarker;
        if (marker == null || !markers.contains(marker)) return null;
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) window = infoWindowAdapter.getInfoContents(marker);
        // The fallback window holds the title alone; the SDK's default info window also shows the
        // snippet.
        if (window == null && marker.getTitle() != null) {
            android.widget.TextView text = new android.widget.TextView(view.getContext());
            text.setText(marker.getTitle());
            text.setBackgroundColor(0xffffffff);
            text.setPadding(16, 8, 16, 8);
            window = text;
        }
        return window;
    }

    Marker infoWindowMarker() { return infoWindowMarker; }
    List<GroundOverlay> overlaysToDraw() { return groundOverlays; }
    List<Polyline> polylinesToDraw() { return polylines; }
    List<Marker> markersToDraw() { return markers; }

    private DisplayMetrics metrics() { return view.getResources().getDisplayMetrics(); }
    private float density() { return metrics().density; }
    /**
     * Before layout this falls back to the screen size, so newLatLngBounds still works; the SDK
     * throws IllegalStateException for it then.
     */
    private int width() { return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels; }
    private int height() { return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels; }
}
