// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK for Android), without a renderer.
// It keeps what is on the map (markers, polylines, camera, type, style, traffic) so the app's code runs and a run
// can read it. Camera moves made through the API apply at once; the move-started / move / idle listeners and the
// CancelableCallback are called afterwards on the main thread, as after the real map's (short) animation.
// A touch drag on the MapView pans the camera (see MapView).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean trafficEnabled, myLocationEnabled;
    private final int[] padding = new int[4];
    private OnCameraMoveStartedListener onCameraMoveStarted;
    private OnCameraMoveListener onCameraMove;
    private OnCameraIdleListener onCameraIdle;
    private OnMarkerClickListener onMarkerClick;
    private OnMapClickListener onMapClick;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::makeInfoWindow);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Fixed at 21 in this stub, whereas the real map's maximum zoom depends on the map type and
     * the area in view.
     */
    public float getMaxZoomLevel() {
        return 21f;
    }

    public float getMinZoomLevel() {
        return 2f;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTo(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        cameraTo(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cameraTo(update, 0, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraTo(update, durationMs, callback);
    }

    private void cameraTo(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        setCamera(update.move.apply(getProjection()));
        handler.postDelayed(() -> {
            if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            if (onCameraMove != null) onCameraMove.onCameraMove();
            if (callback != null) callback.onFinish();
            if (onCameraIdle != null) onCameraIdle.onCameraIdle();
        }, durationMs);
    }

    private void setCamera(CameraPosition c) {
        camera = new CameraPosition(c.target, Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), c.zoom)), c.tilt, c.bearing);
    }

    public Projection getProjection() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels, h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
        return new Projection(camera, w, h, dm.density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        try {
            if (style != null) new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * There is no permission check here; the real map throws SecurityException when no location
     * permission has been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * This is only stored for getPadding, and the camera target stays at the view's centre. Real
     * padding shifts the camera centre and the map controls.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStarted = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMove = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdle = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        // The callback is posted at once, since nothing is rendered; the real map waits for its
        // tiles to load.
        if (callback != null) handler.post(callback::onMapLoaded);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    private View makeInfoWindow(Marker marker) {
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow(marker);
            // The contents view is returned bare, not inside the default frame the real map draws
            // around it.
            if (v == null) v = infoWindowAdapter.getInfoContents(marker);
        }
        if (v == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            v = text;
        }
        return v;
    }

    // Gestures, called by MapView.

    void gestureStarted() {
        if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
    }

    void gestureScroll(float dx, float dy) {
        setCamera(CameraUpdateFactory.scrollBy(dx, dy).move.apply(getProjection()));
        if (onCameraMove != null) onCameraMove.onCameraMove();
    }

    void gestureEnded() {
        if (onCameraIdle != null) onCameraIdle.onCameraIdle();
    }

    void tap(float x, float y) {
        Projection projection = getProjection();
        // A hit is any tap within 24 dp of the marker's position on both axes, not the icon bounds
        // the real map tests.
        float slop = 24 * projection.density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            Point p = projection.toScreenLocation(m.getPosition());
            if (m.isVisible() && Math.abs(p.x - x) <= slop && Math.abs(p.y - y) <= slop) {
                // Unlike the real map's default, a click the listener does not consume only opens
                // the info window and does not move the camera to the marker.
                if (onMarkerClick == null || !onMarkerClick.onMarkerClick(m)) m.showInfoWindow();
                return;
            }
        }
        if (onMapClick != null) onMapClick.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }

    // Stand-in extras, so a run can read what is on the map.

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public int[] getPadding() {
        return padding.clone();
    }
}
