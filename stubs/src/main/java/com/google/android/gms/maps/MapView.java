// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK for Android): an empty FrameLayout that holds
// the stand-in GoogleMap. getMapAsync calls onMapReady on the main thread once onCreate has been called.
// A touch drag pans the camera and reports move-started (gesture), move, then idle on release; a tap reports a
// marker click (or shows its info window) or a map click.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private boolean created, dragging;
    private float downX, downY, lastX, lastY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (created) deliver();
    }

    private void deliver() {
        if (map == null) map = new GoogleMap(this);
        for (final OnMapReadyCallback callback : pending) handler.post(() -> callback.onMapReady(map));
        pending.clear();
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliver();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        created = false;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (map == null) return super.onTouchEvent(e);
        float x = e.getX(), y = e.getY();
        // Only drags and taps are handled; pinch, double-tap, rotate and tilt gestures do nothing
        // in this stub, unlike the real view.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && map.getUiSettings().isScrollGesturesEnabled()
                        && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    map.gestureStarted();
                }
                if (dragging) map.gestureScroll(lastX - x, lastY - y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) map.gestureEnded();
                else map.tap(x, y);
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.gestureEnded();
                dragging = false;
                break;
        }
        return true;
    }
}
