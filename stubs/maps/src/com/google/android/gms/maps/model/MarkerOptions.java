// Stand-in for the Google Maps Android API (play-services-maps) class MarkerOptions.
package com.google.android.gms.maps.model;

/** Chained settings for GoogleMap.addMarker. */
public final class MarkerOptions {

    private LatLng _position;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    /** Nothing is drawn, so the icon and its anchor are not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }
}
