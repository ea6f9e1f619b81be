// Stand-in for the Google Maps Android API (play-services-maps) interface OnMapReadyCallback.
package com.google.android.gms.maps;

/** Receives the map once it is ready, from SupportMapFragment.getMapAsync. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
