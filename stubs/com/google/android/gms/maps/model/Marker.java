// Stand-in for Google Maps' Marker (play-services-maps): a marker held by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

/**
 * Snippet, anchor and rotation are fixed at creation here, while Maps' Marker can change them and
 * alpha.
 */
public final class Marker {
    private final List<Marker> live;
    private final Runnable changed;
    private final Consumer<Marker> showInfo;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private final String snippet;
    private final float anchorU, anchorV, rotation;
    private float zIndex;
    private boolean visible;
    private Object tag;

    /** Made by GoogleMap.addMarker: live is the map's list of markers, changed redraws the map, showInfo opens this marker's info window. */
    public Marker(MarkerOptions options, List<Marker> live, Runnable changed, Consumer<Marker> showInfo) {
        this.live = live;
        this.changed = changed;
        this.showInfo = showInfo;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        rotation = options.getRotation();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public void remove() { live.remove(this); changed.run(); }
    public void showInfoWindow() { showInfo.accept(this); }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; changed.run(); }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; changed.run(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getRotation() { return rotation; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; changed.run(); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; changed.run(); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
}
