/*
 * Lets the user pick a map position and returns it to the caller. When the map is ready, it reads
 * optional start coordinates from the launching intent. If both are present, the camera jumps
 * there at zoom 16; otherwise the camera's current target is used. Each time the camera stops
 * moving, the centre is re-read and shown as degrees text. Tapping save writes the centre into the
 * same intent as "res_lat" and "res_lon", sets RESULT_OK and finishes.
 */
package pt.pridaria.gelavista.acts.avists;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.gggoogmaps.GGGoogMapUtils;
import pt.pridaria.gelavista.R;

public class LocSelectionActivity
    extends AppCompatActivity {
    /**
     * Latest map centre, kept in sync by the map callbacks; null until the map is ready.
     */
    private LatLng _center;
    public static final String EXTRA_INIT_LAT = "extralat";
    public static final String EXTRA_INIT_LON = "extralon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locselection);

        /*---actionbar config---*/
        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        /*---Load view components---*/
        TextView tv_coords = findViewById(R.id.tv_coords);

        /*---Settle Map properties---*/
        GGGoogMapFragment frag_map = (GGGoogMapFragment)getSupportFragmentManager().findFragmentById(R.id.frag_map);
        if(null != frag_map) {
            frag_map.onMapReadyCallback(googleMap -> {

                /*---check for location provided---*/
                double sitlat = getIntent().getDoubleExtra(EXTRA_INIT_LAT, -999);
                double sitlon = getIntent().getDoubleExtra(EXTRA_INIT_LON, -999);
                // If either coordinate is missing, both are ignored and the map keeps its own
                // starting view.
                if (sitlat == -999 || sitlon == -999) {
                    _center = googleMap.getCameraPosition().target;
                } else {
                    _center = new LatLng(sitlat, sitlon);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(_center, 16));
                }
                tv_coords.setText(
                        GGGoogMapUtils.format_coords_in_degrees(_center.latitude, _center.longitude));

                // Updates the centre only when panning or zooming ends, so the text changes once
                // per gesture rather than on every frame.
                googleMap.setOnCameraIdleListener(() -> {
                    _center = googleMap.getCameraPosition().target;
                    tv_coords.setText(GGGoogMapUtils
                            .format_coords_in_degrees(_center.latitude, _center.longitude));
                });
            });
        }

        /*---save trigger---*/
        findViewById(R.id.ib_save).setOnClickListener(view -> {
            /*---Add results to intent---*/
            Intent intent = getIntent();
            // _center is set only inside the map-ready callback, so a save tap before the map is
            // ready does nothing.
            if (_center == null) return;
            // The extras go into the intent that started this activity, so the start coordinates
            // it carried are returned as well.
            intent.putExtra("res_lat", _center.latitude);
            intent.putExtra("res_lon", _center.longitude);
            /*---Set result---*/
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up behaves like Back, so the activity closes without this code setting a result.
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
