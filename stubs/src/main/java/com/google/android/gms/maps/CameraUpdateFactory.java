// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK for Android).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition camera) {
        return new CameraUpdate(p -> camera);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(p -> new CameraPosition(latLng, p.camera.zoom, p.camera.tilt, p.camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(p -> new CameraPosition(latLng, zoom, p.camera.tilt, p.camera.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(p -> new CameraPosition(p.camera.target, zoom, p.camera.tilt, p.camera.bearing));
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(p -> new CameraPosition(p.camera.target, p.camera.zoom + amount, p.camera.tilt, p.camera.bearing));
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    /**
     * This stub offsets the target without using the camera's bearing, whereas the Maps SDK
     * scrolls by screen pixels, so on a rotated map the two differ.
     */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(p -> {
            double s = Projection.scale(p.camera.zoom, p.density);
            return new CameraPosition(Projection.latLng(Projection.x(p.camera.target.longitude) + xPixel / s,
                    Projection.y(p.camera.target.latitude) + yPixel / s), p.camera.zoom, p.camera.tilt, p.camera.bearing);
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, 0, 0, padding);
    }

    /** Fits the bounds into width x height pixels (the map's size when 0), less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(p -> {
            double w = (width > 0 ? width : p.width) - 2.0 * padding, h = (height > 0 ? height : p.height) - 2.0 * padding;
            double x0 = Projection.x(bounds.southwest.longitude), x1 = Projection.x(bounds.northeast.longitude);
            if (x1 < x0) x1 += 1;
            double y0 = Projection.y(bounds.northeast.latitude), y1 = Projection.y(bounds.southwest.latitude);
            double base = Projection.scale(0, p.density);
            double zoom = Math.min(Math.log(w / (base * (x1 - x0))), Math.log(h / (base * (y1 - y0)))) / Math.log(2);
            return new CameraPosition(Projection.latLng((x0 + x1) / 2, (y0 + y1) / 2), (float) Math.min(zoom, 21.0), 0f, 0f);
        });
    }
}
