// Stand-in for the Google Maps Android API (play-services-maps) class CameraPosition
// (target and zoom only).
package com.google.android.gms.maps.model;

/** Where the camera looks: its centre and zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
