// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK for Android): a camera move made by
// CameraUpdateFactory, applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(Projection current);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
