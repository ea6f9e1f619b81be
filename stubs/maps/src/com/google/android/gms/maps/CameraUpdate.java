// Stand-in for the Google Maps Android API (play-services-maps) class CameraUpdate:
// a camera move that computes the new camera from the current one and the map's size in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera. */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition from, int widthPx, int heightPx);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
