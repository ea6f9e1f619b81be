// Stand-in for the Google Maps Android API (play-services-maps) class BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap, or (bitmap null) the default marker in the given hue. */
public final class BitmapDescriptor {

    public final Bitmap bitmap;
    public final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
