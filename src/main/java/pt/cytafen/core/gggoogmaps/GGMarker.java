package pt.cytafen.core.gggoogmaps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A map point drawn with a bitmap icon; the offset is the icon's anchor as fractions {u, v} of
 * its width and height.
 */
public class GGMarker {
    private final LatLng _locPoint;
    private final Bitmap _bitmapIcon;
    private final float[] _iconOffset;

    /**
     * The offset array is stored as given, not copied.
     */
    public GGMarker(LatLng locPoint, Bitmap bitmapIcon, float[] iconOffset) {
        _locPoint = locPoint;
        _bitmapIcon = bitmapIcon;
        _iconOffset = iconOffset;
    }

    public LatLng getLocPoint() {
        return _locPoint;
    }

    public Bitmap getBitmapIcon() {
        return _bitmapIcon;
    }

    /**
     * Returns the stored array itself, so writing to it changes this marker's anchor.
     */
    public float[] getIconOffset() {
        return _iconOffset;
    }
}
