// Stand-in for the Google Maps Android API (play-services-maps) class MarkerOptions.
package com.google.android.gms.maps.model;

/** Chained settings for GoogleMap.addMarker. */
public final class MarkerOptions {

    private LatLng _position;
    private float _anchorU = 0.5f;
    private float _anchorV = 1f;
    private BitmapDescriptor _icon;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    /** Icon point placed on the position, as fractions of its width (u) and height (v). */
    public MarkerOptions anchor(float u, float v) {
        _anchorU = u;
        _anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }

    public float getAnchorU() {
        return _anchorU;
    }

    public float getAnchorV() {
        return _anchorV;
    }

    public BitmapDescriptor getIcon() {
        return _icon;
    }
}
