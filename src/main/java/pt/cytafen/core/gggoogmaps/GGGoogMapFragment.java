/*
 * Hosts a Google map in a child map fragment, with floating buttons for picking the base map type
 * and for a zoom-to-extent click. It also shows and tracks the device location. Every map
 * operation goes through onMapReadyCallback, which caches the GoogleMap for the current view and
 * queues work until the map is ready. On each resume, if location is enabled, it checks or
 * requests permission, turns on the map's location layer and registers one listener with the GPS
 * and network providers. Each pause undoes this. Fixes pass through isBetterLocation, and the
 * accepted ones go to the OnMyLocationChangedListenner.
 */
package pt.cytafen.core.gggoogmaps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

import pt.cytafen.core.ggutils.GGLogger;

public class GGGoogMapFragment extends Fragment {


    private boolean _allowBaseMapTypeNone = true;
    private boolean _showZoomMax = true;
    private boolean _showLayersSelector = true;
    /**
     * Set only from the XML attribute in onInflate, so a fragment built in code always tracks
     * location.
     */
    private boolean _mylocenabled=true;
    private boolean _locPermAsked;

    private GoogleMap _gMap;

    private LocationManager _locMan;
    private LocationListener _locList;
    /**
     * Last accepted fix and the baseline that isBetterLocation compares against; it is kept across
     * pause and resume.
     */
    private Location _lastKnownLoc;

    private OnZoomMaxEztentClickListenner _onZoom;
    private OnMyLocationChangedListenner _onMyLoc;
    private OnMapReadyCallback _initCallback;


    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. One granted permission is enough to enable location, and the break
     * keeps two grants from enabling it twice. If both are denied nothing happens, and
     * _locPermAsked stops a new prompt.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher= registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if (entry.getValue()) {
                        enableMyLocOnMap();
                        break;
                    }
                }
            }
        );


    /**
     * The system uses this constructor when it recreates the fragment, so no init callback is set
     * and options come only from defaults or XML attributes.
     */
    public GGGoogMapFragment() {
        _allowBaseMapTypeNone = true;
        _showZoomMax = true;
        _showLayersSelector = true;
    }

    /**
     * These values and the callback are not passed to a recreated instance, which is built with
     * the no-arg constructor.
     */
    public GGGoogMapFragment(boolean allowBaseMapTypeNone, boolean showZoomMax
            , boolean showLayersSelector, OnMapReadyCallback onMapReadyCallback) {
        _allowBaseMapTypeNone = allowBaseMapTypeNone;
        _showZoomMax = showZoomMax;
        _showLayersSelector = showLayersSelector;
        _initCallback = onMapReadyCallback;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container
            , Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.gg_fragment_gmap, container, false);
        if (v != null) {
            if (_showLayersSelector) {
                // The menu resource is picked from _allowBaseMapTypeNone at click time, so
                // setAllowBaseMapTypeNone also affects views that already exist.
                v.findViewById(R.id.fab_layers).setOnClickListener(view -> {
                    Context context = this.getContext();
                    if (context != null) {
                        PopupMenu popupMenu = new PopupMenu(context, view);
                        if (_allowBaseMapTypeNone) {
                            popupMenu.inflate(R.menu.frag_gmap_layers_select_all);
                        } else {
                            popupMenu.inflate(R.menu.frag_gmap_layers_select);
                        }
                        popupMenu.setOnMenuItemClickListener(item -> {
                            int itemId = item.getItemId();
                            // Each choice is routed through onMapReadyCallback, so it still
                            // applies if tapped before the map has loaded. The "sat" item selects
                            // HYBRID, which is imagery with labels.
                            if (itemId == R.id.map_gnor) {
                                onMapReadyCallback(googleMap -> googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL));
                                return true;
                            } else if (itemId == R.id.map_gsat) {
                                onMapReadyCallback(googleMap -> googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID));
                                return true;
                            } else if (itemId == R.id.map_gnone) {
                                onMapReadyCallback(googleMap -> googleMap.setMapType(GoogleMap.MAP_TYPE_NONE));
                                return true;
                            } else {
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });
            } else {
                v.findViewById(R.id.fab_layers).setVisibility(View.GONE);
            }

            if (_showZoomMax) {
                // The fragment never moves the camera here; without a listener the click does
                // nothing.
                v.findViewById(R.id.fab_zoomtomax).setOnClickListener(view -> {
                    if (_onZoom != null)
                        _onZoom.onZoomMaxEztentClickListenner();
                });
            } else {
                v.findViewById(R.id.fab_zoomtomax).setVisibility(View.GONE);
            }
        // Runs on every view creation, so after the view is recreated the init callback is applied
        // again to the new map.
        if (_initCallback != null)
            onMapReadyCallback(_initCallback);
        }
        return v;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        // onInflate runs before onCreateView, so these attributes decide which buttons are built.
        // allowBaseMapTypeNone is not read from XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GGGoogMapFragment);
        _showLayersSelector = a.getBoolean(R.styleable.GGGoogMapFragment_show_layrcontroll, true);
        _showZoomMax = a.getBoolean(R.styleable.GGGoogMapFragment_show_maxzoomcontroll, true);
        _mylocenabled = a.getBoolean(R.styleable.GGGoogMapFragment_enable_showmyloc, true);
        a.recycle();
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates and the location layer are stopped on each pause and restored by
        // onResume.
        disableMyLocOnMap();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The recreated view holds a new child map fragment, so its map is fetched again.
        _gMap = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(_mylocenabled)
            tryShowMyLocation();
    }

    /**
     * Funnels all map work through the GoogleMap cached for the current view. Before the map is
     * ready, each call makes its own getMapAsync request, and every one of those callbacks runs
     * once the map arrives. If the child map fragment is absent, the callback is dropped silently.
     */
    public void onMapReadyCallback(OnMapReadyCallback onMapReadyCallback){
        if(_gMap==null){
            GGLogger.log_d("----> GMAP is NULL");
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.gmap);
            if (mapFragment != null) {
                mapFragment.getMapAsync(googleMap -> {
                    _gMap=googleMap;
                    onMapReadyCallback.onMapReady(googleMap);
                    });
            }
        }else {
            onMapReadyCallback.onMapReady(_gMap);
        }
    }

    /**
     * The anchor takes getIconOffset()[0] and [1] as fractions of the icon's width and height.
     * clearMap removes everything from the map first, not just earlier points. When both camera
     * flags are set, one animation centers on the point at zoom 16; otherwise centerOnPoint keeps
     * the zoom and zoomMax zooms around the current center.
     */
    public void addGGPoint(GGMarker point,boolean clearMap,boolean centerOnPoint,boolean zoomMax){
        onMapReadyCallback(googleMap -> {
            if(clearMap)
                googleMap.clear();

            Bitmap b = point.getBitmapIcon();
            googleMap.addMarker(new MarkerOptions()
                    .position(point.getLocPoint())
                            .anchor(point.getIconOffset()[0], point.getIconOffset()[1])
                    .icon(BitmapDescriptorFactory.fromBitmap(b)));


            if(centerOnPoint && zoomMax){
                googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(point.getLocPoint(),16));
            }else{
                if(centerOnPoint){
                    googleMap.animateCamera(CameraUpdateFactory
                            .newLatLng(point.getLocPoint()));
                }
                if(zoomMax){
                    googleMap.animateCamera(CameraUpdateFactory
                            .zoomTo(16));
                }
            }
        });
    }

    /**
     * The zoom is read inside the callback, so the camera keeps the level the map has when it is
     * ready.
     */
    public void setCenterMap(LatLng pos){
        onMapReadyCallback(googleMap -> googleMap.animateCamera(CameraUpdateFactory
                .newLatLngZoom(pos,googleMap.getCameraPosition().zoom)));
    }

    private void tryShowMyLocation(){
        // Below API 23 location permissions are granted at install, so no request is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GGLogger.log_i(getClass().getName(),"Request user permissons");
            // Either permission already granted skips the request, which is made once per fragment
            // so that answering it (which pauses and resumes the fragment) does not ask again.
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                GGLogger.log_i(getClass().getName(),"Location permission granted");
                enableMyLocOnMap();
            } else if (!_locPermAsked) {
                _locPermAsked = true;
                requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
        } else {
            GGLogger.log_i(getClass().getName(),"Not necessary requet user permissions");
            enableMyLocOnMap();
        }
    }

    /**
     * Callers reach this only after a permission check or grant, since setMyLocationEnabled needs
     * one. The listener is created once and reused, so removeUpdates in disableMyLocOnMap always
     * gets the same object that was registered.
     */
    private void enableMyLocOnMap(){
        onMapReadyCallback(new OnMapReadyCallback() {
                @Override
            public void onMapReady( GoogleMap googleMap) {
                googleMap.setMyLocationEnabled(true);
            }
        });
        if(_locList==null){
            _locList = new LocationListener() {
                @Override
                public void onLocationChanged(Location l) {
                    if(isBetterLocation(l)) {
                        _lastKnownLoc=l;
                        if(_onMyLoc!=null)
                            _onMyLoc.onMyLocationChange(_lastKnownLoc);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    //not need, be need override
                }
                @Override
                public void onProviderEnabled(String provider) {
                    //not need, be need override
                }
                @Override
                public void onProviderDisabled(String provider) {
                    //not need, be need override
                }
            };
        }
        // The null manager acts as the "updates registered" flag. It prevents double registration,
        // and disableMyLocOnMap resets it. Updates come at most every 1000 ms, and only after at
        // least 1 m of movement, from GPS (which needs the fine permission) and network.
        if(_locMan==null) {
            _locMan = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                _locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, _locList);
            // The network provider is registered even when only coarse permission is held, since
            // it does not need the fine one.
            _locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, _locList);

        }
    }

    /**
     * Accepts a newer fix that is at least as accurate as the last accepted one, or any fix newer
     * by more than 900000 ms (15 minutes). A more accurate fix is still accepted if it is older, but
     * by no more than 15 minutes. The first fix is always accepted.
     */
    private boolean isBetterLocation(Location l){
        // Example: last fix 10 m accuracy at time 0. A new 20 m fix at 600000 ms is rejected
        // (worse and not more than 15 minutes newer), while at 1000000 ms it is accepted. A 5 m
        // fix at -300000 ms is accepted, being more accurate and within 15 minutes.
        if(_lastKnownLoc==null) return true;
        long deltaTime = l.getTime()- _lastKnownLoc.getTime();
        boolean deltaAccur = l.getAccuracy()< _lastKnownLoc.getAccuracy();

        if((l.getAccuracy()<=_lastKnownLoc.getAccuracy() && deltaTime>0L) || deltaTime>900000L){
            return true;
        }else if(deltaAccur){
            if(deltaTime>-900000L)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * The location layer is switched off even if the map is not ready yet, since the call is
     * queued. Updates are removed only if they were registered.
     */
    private void disableMyLocOnMap(){
        GGLogger.log_d("-----> disableMyLocOnMap ");
        onMapReadyCallback(new OnMapReadyCallback() {
            @Override
            public void onMapReady( GoogleMap googleMap) {
                googleMap.setMyLocationEnabled(false);
            }
        });
        if(_locMan!=null){
            _locMan.removeUpdates(_locList);
            _locMan=null;
        }
    }

    /**
     * Receives only fixes accepted by isBetterLocation. Setting it does not replay _lastKnownLoc.
     */
    public void setOnMyLocationChangedListenner(OnMyLocationChangedListenner onMyLoc){
        _onMyLoc=onMyLoc;
    }

    public void setOnZoomMaxEztentClickListenner(OnZoomMaxEztentClickListenner onZoomMax){
        _onZoom=onZoomMax;
    }

    /**
     * Read each time the layers button is clicked, so it can be changed at any point.
     */
    public void setAllowBaseMapTypeNone(boolean b){
        _allowBaseMapTypeNone = b;
    }

    /**
     * Called from the zoom-to-extent button; the fragment leaves the camera move to the
     * implementer.
     */
    public interface OnZoomMaxEztentClickListenner{
        void onZoomMaxEztentClickListenner();
    }

    /**
     * Called on the main thread's listener path with each accepted location fix.
     */
    public interface OnMyLocationChangedListenner{
        void onMyLocationChange(Location l);
    }

}
