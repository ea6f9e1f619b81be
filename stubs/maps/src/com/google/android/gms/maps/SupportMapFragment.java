// Stand-in for the Google Maps Android API (play-services-maps) class SupportMapFragment:
// its view is a plain sea-blue placeholder and its GoogleMap lives in memory.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Holds one GoogleMap, handed out by getMapAsync once the fragment's view exists. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap _map = new GoogleMap();
    private final List<OnMapReadyCallback> _pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout v = new FrameLayout(inflater.getContext());
        v.setBackgroundColor(0xFFAADAFF);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _map.setView(view);
        // Callbacks asked for meanwhile (even from inside one of these) run in call order.
        while (!_pending.isEmpty())
            _pending.remove(0).onMapReady(_map);
    }

    @Override
    public void onDestroyView() {
        _map.setView(null);
        super.onDestroyView();
    }

    /** Calls back at once when the view exists, otherwise right after it is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null && _pending.isEmpty())
            callback.onMapReady(_map);
        else
            _pending.add(callback);
    }
}
