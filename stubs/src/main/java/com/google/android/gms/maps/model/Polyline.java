// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps SDK for Android).
// Made by GoogleMap.addPolyline; keeps its state so a run can read it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private static int nextId;
    private final String id = "pl" + nextId++;
    private final List<Polyline> owner;
    private List<LatLng> points;
    private float width, zIndex;
    private int color;
    private boolean visible, geodesic;
    private Object tag;

    /** Stand-in: made by GoogleMap, which passes its polyline list. */
    public Polyline(PolylineOptions o, List<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(o.getPoints());
        width = o.getWidth();
        color = o.getColor();
        zIndex = o.getZIndex();
        visible = o.isVisible();
        geodesic = o.isGeodesic();
    }

    public String getId() { return id; }
    public void remove() { owner.remove(this); }
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isGeodesic() { return geodesic; }
    public void setGeodesic(boolean geodesic) { this.geodesic = geodesic; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
}
