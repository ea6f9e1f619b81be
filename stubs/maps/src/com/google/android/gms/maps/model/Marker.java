// Stand-in for the Google Maps Android API (play-services-maps) class Marker.
package com.google.android.gms.maps.model;

/** A marker added to a GoogleMap, with an app-defined tag. */
public final class Marker {

    private final LatLng _position;
    private Object _tag;

    public Marker(LatLng position) {
        _position = position;
    }

    public LatLng getPosition() {
        return _position;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Object getTag() {
        return _tag;
    }
}
