// Stand-in for the Google Maps Android API (play-services-maps) class CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves; zoom levels follow Web Mercator, 256 px world tiles, zoom 2 to 21. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((from, w, h) -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((from, w, h) -> CameraPosition.fromLatLngZoom(latLng, from.zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((from, w, h) -> CameraPosition.fromLatLngZoom(from.target, zoom));
    }

    /**
     * Centres on the bounds at the largest zoom that fits them in the map less the padding (px) on
     * each side; a map not laid out yet counts as 256 x 256 px.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, w, h) -> {
            // The real update throws IllegalStateException on a map that is not laid out yet. Here
            // the map is taken as 256 px instead.
            double wPx = Math.max(1, (w > 0 ? w : 256) - 2 * padding);
            double hPx = Math.max(1, (h > 0 ? h : 256) - 2 * padding);
            double lngFrac = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double latFrac = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude))
                    / (2 * Math.PI);
            double zoom = Math.min(log2(wPx / 256 / lngFrac), log2(hPx / 256 / latFrac));
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)));
        });
    }

    private static double mercatorY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
