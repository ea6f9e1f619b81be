// Stand-in for the Google Maps Android API (play-services-maps) class LatLng.
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Values are kept as given. The real LatLng clamps latitude to ±90 and wraps longitude
        // into [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
