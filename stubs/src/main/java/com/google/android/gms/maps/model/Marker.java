// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK for Android).
// Made by GoogleMap.addMarker; keeps its state so a run can read it.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;
import java.util.function.Function;

public final class Marker {
    private static int nextId;
    private final String id = "m" + nextId++;
    private final List<Marker> owner;
    private final Function<Marker, View> infoWindowMaker;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private float anchorU, anchorV, rotation, zIndex, alpha;
    private boolean flat, visible;
    private Object tag;
    private View infoWindow;

    /** Stand-in: made by GoogleMap, which passes its marker list and its info-window maker. */
    public Marker(MarkerOptions o, List<Marker> owner, Function<Marker, View> infoWindowMaker) {
        this.owner = owner;
        this.infoWindowMaker = infoWindowMaker;
        position = o.getPosition();
        title = o.getTitle();
        snippet = o.getSnippet();
        icon = o.getIcon();
        anchorU = o.getAnchorU();
        anchorV = o.getAnchorV();
        rotation = o.getRotation();
        zIndex = o.getZIndex();
        alpha = o.getAlpha();
        flat = o.isFlat();
        visible = o.isVisible();
    }

    public String getId() { return id; }

    public void remove() {
        infoWindow = null;
        owner.remove(this);
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latlng) { position = latlng; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    /**
     * This is ignored in this stub; the real marker moves where its info window is drawn.
     */
    public void setInfoWindowAnchor(float u, float v) { }
    public boolean isFlat() { return flat; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }

    /** Asks the map's InfoWindowAdapter for the window's view, as the real map does before drawing it. */
    public void showInfoWindow() {
        // Other markers' windows stay open here, while the real map shows at most one info window
        // at a time.
        infoWindow = infoWindowMaker.apply(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** Stand-in extras for a run to read. */
    public BitmapDescriptor getIcon() { return icon; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public View getInfoWindowView() { return infoWindow; }
}
