// Stand-in for the Google Maps Android API (play-services-maps) class BitmapDescriptor.
package com.google.android.gms.maps.model;

/** A marker image; nothing is drawn, so it holds nothing. */
public final class BitmapDescriptor {
}
