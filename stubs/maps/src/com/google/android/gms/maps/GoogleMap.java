// Stand-in for the Google Maps Android API (play-services-maps) class GoogleMap: keeps markers,
// camera, map type and my-location flag in memory; nothing is drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The map of one SupportMapFragment; it counts as loaded while the fragment's view exists. */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<Marker> _markers = new ArrayList<>();
    private CameraPosition _camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int _mapType = MAP_TYPE_NORMAL;
    private boolean _myLocation;
    private View _view;

    private OnMarkerClickListener _onMarkerClick;
    private OnMapClickListener _onMapClick;
    private OnCameraIdleListener _onCameraIdle;
    private OnMapLoadedCallback _onLoaded;

    GoogleMap() {
    }

    /** Set by SupportMapFragment when its view is created (and null when destroyed). */
    void setView(View view) {
        _view = view;
        postLoaded();
    }

    public void clear() {
        _markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options.getPosition());
        _markers.add(m);
        return m;
    }

    /** Sets the camera at once, then calls the camera-idle listener. */
    public void moveCamera(CameraUpdate update) {
        _camera = update.move.apply(_camera, _view != null ? _view.getWidth() : 0
                , _view != null ? _view.getHeight() : 0);
        if (_onCameraIdle != null)
            _onCameraIdle.onCameraIdle();
    }

    /** Same as moveCamera: there is no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public void setMapType(int type) {
        _mapType = type;
    }

    public int getMapType() {
        return _mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here. The real map throws SecurityException when no
        // location permission is granted.
        _myLocation = enabled;
    }

    public boolean isMyLocationEnabled() {
        return _myLocation;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClick = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        _onMapClick = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        _onCameraIdle = listener;
    }

    /** The callback is posted to the main looper once the map is loaded, and called once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        _onLoaded = callback;
        postLoaded();
    }

    private void postLoaded() {
        if (_view != null && _onLoaded != null)
            _handler.post(() -> {
                OnMapLoadedCallback c = _onLoaded;
                _onLoaded = null;
                if (c != null)
                    c.onMapLoaded();
            });
    }

    /** Stand-in hook: a user tap on the marker, passed to the marker-click listener. */
    public boolean clickMarker(Marker marker) {
        return _onMarkerClick != null && _onMarkerClick.onMarkerClick(marker);
    }

    /** Stand-in hook: a user tap on the map at the point, passed to the map-click listener. */
    public void clickMap(LatLng point) {
        if (_onMapClick != null)
            _onMapClick.onMapClick(point);
    }

    /** Stand-in hook: a user drag that leaves the camera centred on target, keeping the zoom. */
    public void panTo(LatLng target) {
        moveCamera(CameraUpdateFactory.newLatLng(target));
    }

    /** Stand-in hook: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(_markers);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
