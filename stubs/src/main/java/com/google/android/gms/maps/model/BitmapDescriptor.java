// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK for Android).
// Keeps what the icon was made from, so a run can read it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** Stand-in extra: the drawable resource id, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Stand-in extra: the bitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in extra: the default marker's hue, or NaN. */
    public float getHue() {
        return hue;
    }
}
