// Stand-in for Google Maps' Polyline (play-services-maps): a line held by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> live;
    private final Runnable changed;
    private List<LatLng> points;
    private int color;
    private float width;
    private float zIndex;
    /**
     * Fixed when the line is made; the real Polyline also has setGeodesic, which this stub lacks.
     */
    private final boolean geodesic;
    private boolean visible;
    private boolean clickable;
    private Object tag;

    /** Made by GoogleMap.addPolyline: live is the map's list of polylines, changed redraws the map. */
    public Polyline(PolylineOptions options, List<Polyline> live, Runnable changed) {
        this.live = live;
        this.changed = changed;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        geodesic = options.isGeodesic();
        visible = options.isVisible();
        clickable = options.isClickable();
    }

    public void remove() { live.remove(this); changed.run(); }
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); changed.run(); }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; changed.run(); }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; changed.run(); }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; changed.run(); }
    public boolean isGeodesic() { return geodesic; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; changed.run(); }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
}
