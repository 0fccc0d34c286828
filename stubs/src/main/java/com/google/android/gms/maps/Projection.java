// Stand-in for com.google.android.gms.maps.Projection (Google Maps SDK for Android).
// Web Mercator, 256 dp world tile at zoom 0, camera target at the view's centre; bearing and tilt are not drawn.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    final CameraPosition camera;
    final int width, height;
    final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    static double x(double lng) {
        return (lng + 180.0) / 360.0;
    }

    static double y(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2), x * 360.0 - 180.0);
    }

    /** World size in pixels at this zoom. */
    static double scale(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double s = scale(camera.zoom, density);
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        return new Point((int) Math.round(width / 2.0 + dx * s),
                (int) Math.round(height / 2.0 + (y(location.latitude) - y(camera.target.latitude)) * s));
    }

    public LatLng fromScreenLocation(Point point) {
        double s = scale(camera.zoom, density);
        return latLng(x(camera.target.longitude) + (point.x - width / 2.0) / s,
                y(camera.target.latitude) + (point.y - height / 2.0) / s);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height)), nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0)), farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
