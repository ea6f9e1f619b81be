/*
 * Checks the sightings map tab and the screens it opens, using the Robolectric GoogleMap held by
 * the GGGoogMapFragment inside the tab. setUp puts two species and two sightings in LocalDB before
 * each test; each test then starts MainActivity, takes the map through mapFrag and map, and drives
 * markers, camera, floating buttons, menus and permission answers. Results travel back through
 * started intents, activity results and SharedPreferences: the filter screen saves its choices,
 * receiveResult hands the result to MainActivity, and the map redraws. The last tests cover
 * my-location updates under each permission and the coordinate picker LocSelectionActivity.
 */
package pt.pridaria.gelavista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.gelavista.MainScreensTest.idle;
import static pt.pridaria.gelavista.MainScreensTest.startMain;
import static pt.pridaria.gelavista.MainScreensTest.tab;
import static pt.pridaria.gelavista.MainScreensTest.text;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.pridaria.gelavista.acts.AvistInfoActivity;
import pt.pridaria.gelavista.acts.AvistsFilterActivity;
import pt.pridaria.gelavista.acts.MainActivity;
import pt.pridaria.gelavista.acts.SpecieInfoActivity;
import pt.pridaria.gelavista.acts.avists.LocSelectionActivity;
import pt.pridaria.gelavista.utils.GelAvistaData;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * A fixed epoch-millisecond instant for both sightings, so the expected date text can be
     * formatted from the same value.
     */
    private static final long DATE = 1_700_000_000_000L;

    @Before
    public void setUp() {
        TestSupport.addSpec(1, "Aurelia aurita", "[]");
        TestSupport.addSpec(2, "Pelagia noctiluca", "[]");
        // Sighting 10 at (38.7, -9.4) lists species 1 and 2; sighting 11 at (41.1, -8.7) lists
        // only species 2, so hiding species 2 removes just sighting 11.
        TestSupport.addAvist(10, DATE, true, true, 38.7, -9.4, 2, 1, 2);
        TestSupport.addAvist(11, DATE, false, true, 41.1, -8.7, 1, 2);
    }

    /**
     * Casts whatever fragment has that id; a ClassCastException here means the layout holds a
     * different fragment type.
     */
    static GGGoogMapFragment mapFrag(FragmentManager fm, int id) {
        return (GGGoogMapFragment) fm.findFragmentById(id);
    }

    static GoogleMap map(GGGoogMapFragment f) {
        // A one-element array lets the lambda store the map, since a lambda cannot assign a local
        // variable.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.gmap)).getMapAsync(g -> m[0] = g);
        // Returns the map only if getMapAsync ran its callback before returning; otherwise this is
        // null and the caller's first use throws.
        return m[0];
    }

    /** Job 3: markers for the sightings; a marker opens the card, the map closes it, "more info" leads to the sighting and its species. */
    @Test
    public void markerCardAndSightingInfo() throws Exception {
        Fragment f = tab(startMain());
        GoogleMap m = map(mapFrag(f.getChildFragmentManager(), R.id.fmap));
        // Marker 0 carries tag 10, so markers are tagged with the sighting id and the first is
        // sighting 10.
        assertEquals(2, m.getMarkers().size());
        assertEquals(10L, m.getMarkers().get(0).getTag());
        View v = f.getView(), card = v.findViewById(R.id.cv_popup);
        // Clicking the marker shows the summary card and moves the camera onto the sighting, hence
        // longitude -9.4 below.
        m.clickMarker(m.getMarkers().get(0));
        idle();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(-9.4, m.getCameraPosition().target.longitude, 1e-9);
        // Formatted from DATE with the test JVM's default locale and time zone; both the card and
        // AvistInfoActivity must show exactly this text.
        String date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm").format(new Date(DATE));
        assertEquals(date, text(v, R.id.tv_resumedate));
        assertEquals("Praia, Mar", text(v, R.id.tv_resumezonas));
        assertEquals("Aurelia aurita, Pelagia noctiluca", text(v, R.id.tv_resumespecs));
        // A tap on empty map hides the card with INVISIBLE, not GONE.
        m.clickMap(new LatLng(0, 0));
        idle();
        assertEquals(View.INVISIBLE, card.getVisibility());

        // performClick does not check visibility, so the hidden card's button still opens the last
        // chosen sighting, 10.
        v.findViewById(R.id.bt_moreinfo).performClick();
        Intent i = TestSupport.nextStarted();
        assertEquals(10L, i.getLongExtra("avistid", -1));
        View info = Robolectric.buildActivity(AvistInfoActivity.class, i).setup().get().getWindow().getDecorView();
        assertEquals(date, text(info, R.id.tv_date));
        assertEquals("Praia, Mar", text(info, R.id.tv_zones));
        // 38.7° is 38° plus 0.7 × 60 = 42' north, and -9.4° is 9° plus 0.4 × 60 = 24' west.
        assertEquals("38°42'0.0\"N 9°24'0.0\"W", text(info, R.id.tv_coords));
        assertEquals("Indivíduos avistados: 2-5", text(info, R.id.tv_navists));
        assertEquals("Notas 10", text(info, R.id.tv_obs));
        // ll_specs holds rows of species buttons; its first row holds both species, Aurelia first
        // and Pelagia second.
        LinearLayout line = (LinearLayout) ((LinearLayout) info.findViewById(R.id.ll_specs)).getChildAt(0);
        assertEquals(2, line.getChildCount());
        Button pelagia = (Button) line.getChildAt(1);
        assertEquals("Pelagia noctiluca", pelagia.getText().toString());
        pelagia.performClick();
        i = TestSupport.nextStarted();
        // The button opens SpecieInfoActivity with species id 2, the species whose name it shows.
        assertEquals(SpecieInfoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2L, i.getLongExtra(SpecieInfoActivity.EXTRA_SPECID, -1));
    }

    /** Job 4: the filter menu opens AvistsFilterActivity; hiding a species saves it and the map redraws with fewer markers; zoom-to-max fits only those, and with none shown does nothing. */
    @Test
    public void filterRedrawsMap() throws Exception {
        MainActivity a = startMain();
        GGGoogMapFragment g = mapFrag(tab(a).getChildFragmentManager(), R.id.fmap);
        GoogleMap m = map(g);
        assertEquals(2, m.getMarkers().size());
        // clickMenuItem sends the menu selection straight to the activity; the filter screen is
        // answered later with receiveResult on this same intent.
        shadowOf(a).clickMenuItem(R.id.menu_filter);
        Intent i = TestSupport.nextStarted();
        AvistsFilterActivity fa = Robolectric.buildActivity(AvistsFilterActivity.class, i).setup().get();
        // The second toggle of the first species row is Pelagia, species 2; it starts checked
        // because nothing is hidden yet.
        ToggleButton pelagia = (ToggleButton) ((LinearLayout) ((LinearLayout) fa.findViewById(R.id.ll_specs)).getChildAt(0)).getChildAt(1);
        assertEquals("Pelagia noctiluca", pelagia.getText().toString());
        assertTrue(pelagia.isChecked());
        // Unchecking Pelagia and saving writes species 2 to the hidden-species key; the other two
        // keys are saved with the values asserted below although only this toggle changed.
        pelagia.performClick();
        fa.findViewById(R.id.bt_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fa).getResultCode());
        assertTrue(fa.isFinishing());
        SharedPreferences p = TestSupport.app().getSharedPreferences(GelAvistaData.PREFS_AVISTSFILTER, Context.MODE_PRIVATE);
        assertEquals("2", p.getString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLESPECS, null));
        assertEquals("-1", p.getString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLENAVISTS, null));
        assertTrue(p.getBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_SEA, false));
        // The saved prefs alone do not redraw the map; the redraw happens once MainActivity
        // receives RESULT_OK for its request.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        idle();
        // Sighting 11 lists only species 2 and is dropped; sighting 10 stays because species 1 is
        // still shown.
        assertEquals(1, m.getMarkers().size());
        assertEquals(10L, m.getMarkers().get(0).getTag());
        // Panning away first makes the check meaningful: with one marker left, zoom-to-max brings
        // the camera back to its longitude, -9.4.
        m.panTo(new LatLng(0, 0));
        g.getView().findViewById(R.id.fab_zoomtomax).performClick();
        assertEquals(-9.4, m.getCameraPosition().target.longitude, 1e-9);

        shadowOf(a).clickMenuItem(R.id.menu_filter);
        i = TestSupport.nextStarted();
        fa = Robolectric.buildActivity(AvistsFilterActivity.class, i).setup().get();
        LinearLayout zones = (LinearLayout) ((LinearLayout) fa.findViewById(R.id.ll_zones)).getChildAt(0);
        // Toggling both zone buttons hides both zones, so no sighting is left.
        zones.getChildAt(0).performClick();
        zones.getChildAt(1).performClick();
        fa.findViewById(R.id.bt_save).performClick();
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        idle();
        assertEquals(0, m.getMarkers().size());
        m.panTo(new LatLng(0, 0));
        // With no markers, zoom-to-max leaves the camera where the pan put it, at longitude 0.
        g.getView().findViewById(R.id.fab_zoomtomax).performClick();
        assertEquals(0, m.getCameraPosition().target.longitude, 1e-9);
    }

    /** Job 5: the layer menu sets the map type, zoom-to-max fits the sightings, my-location follows resume and pause. */
    @Test
    public void layersZoomMaxAndMyLocation() {
        // Granting both location permissions before the activity starts means no request has to be
        // answered; the idle below still lets the map tab be placed.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        GGGoogMapFragment g = mapFrag(tab(c.get()).getChildFragmentManager(), R.id.fmap);
        GoogleMap m = map(g);
        assertTrue(m.isMyLocationEnabled());

        // The layers button opens a popup whose ListView items are MenuItems; the loop clicks the
        // one titled Satélite, which sets MAP_TYPE_HYBRID.
        g.getView().findViewById(R.id.fab_layers).performClick();
        ListView lv = (ListView) shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
        ListAdapter items = lv.getAdapter();
        for (int n = 0; n < items.getCount(); n++)
            if (((MenuItem) items.getItem(n)).getTitle().toString().equals("Satélite"))
                lv.performItemClick(null, n, n);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, m.getMapType());

        m.panTo(new LatLng(0, 0));
        g.getView().findViewById(R.id.fab_zoomtomax).performClick();
        // Zoom-to-max centres on both sightings: latitude (38.7 + 41.1) / 2 = 39.9 and longitude
        // (-9.4 + -8.7) / 2 = -9.05.
        assertEquals(39.9, m.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-9.05, m.getCameraPosition().target.longitude, 1e-9);

        List<Location> fixes = new ArrayList<>();
        // The listener collects each location the map fragment passes on, so the list shows which
        // simulated fixes got through.
        g.setOnMyLocationChangedListenner(fixes::add);
        ShadowLocationManager lm = shadowOf(TestSupport.app().getSystemService(LocationManager.class));
        long t = System.currentTimeMillis();
        // Each pair is accuracy in metres and seconds after t; latitude grows by seconds / 10000,
        // so the last fix, 1000 s later, sits at 38.7 + 0.1 = 38.8.
        for (float[] f : new float[][]{{3, 0}, {3, 2}, {20, 4}, {20, 1000}})
            lm.simulateLocation(fix(f[0], t + (long) f[1] * 1000, 38.7 + f[1] / 10000));
        idle();
        // Only three of the four fixes reach the listener and the third is the one at 1000 s, so
        // one of the first three is dropped.
        assertEquals(3, fixes.size());
        assertEquals(38.8, fixes.get(2).getLatitude(), 1e-6);

        // Pausing the activity turns my-location off on the map.
        c.pause();
        assertFalse(m.isMyLocationEnabled());
    }

    /**
     * Builds a GPS fix whose wall-clock time and elapsed-realtime time come from the same value.
     */
    private static Location fix(float accuracy, long time, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setAccuracy(accuracy);
        l.setTime(time);
        // time × 1,000,000 turns milliseconds into nanoseconds.
        l.setElapsedRealtimeNanos(time * 1_000_000);
        l.setLatitude(lat);
        return l;
    }

    /** Job 5 without location: the map asks once, not again on each resume; approximate location alone, granted later, gives network updates only. */
    @Test
    public void myLocationPermissions() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
        // Denying the first request shows the map tab, which then makes a request of its own.
        c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        r = shadowOf(c.get()).getLastRequestedPermission();
        // The map's request lists coarse location second, after fine location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, r.requestedPermissions[1]);
        c.pause().resume();
        // After pause and resume the last request is still the same object, so the map does not
        // ask again on resume.
        assertSame(r, shadowOf(c.get()).getLastRequestedPermission());

        // With only coarse location granted, the next resume turns my-location on and registers
        // with the network provider alone, none with GPS.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        c.pause().resume();
        assertTrue(map(mapFrag(tab(c.get()).getChildFragmentManager(), R.id.fmap)).isMyLocationEnabled());
        ShadowLocationManager lm = shadowOf(TestSupport.app().getSystemService(LocationManager.class));
        assertEquals(0, lm.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, lm.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    /** Job 6: LocSelectionActivity shows and returns the centre after a pan, with or without a start point. */
    @Test
    public void locationPickReturnsPannedCentre() {
        Intent given = new Intent(TestSupport.app(), LocSelectionActivity.class)
                .putExtra(LocSelectionActivity.EXTRA_INIT_LAT, 38.7).putExtra(LocSelectionActivity.EXTRA_INIT_LON, -9.4);
        // Expected first text for each intent: the given start point, or 0,0 when no start extras
        // are passed.
        String[] start = {"38°42'0.0\"N 9°24'0.0\"W", "0°0'0.0\"N 0°0'0.0\"E"};
        Intent[] intents = {given, new Intent(TestSupport.app(), LocSelectionActivity.class)};
        for (int n = 0; n < 2; n++) {
            LocSelectionActivity a = Robolectric.buildActivity(LocSelectionActivity.class, intents[n]).setup().get();
            View v = a.getWindow().getDecorView();
            assertEquals(start[n], text(v, R.id.tv_coords));
            // Panning the picker updates the text at once: 33.5° south is 33°30' and 151.25° east
            // is 151°15'.
            map(mapFrag(a.getSupportFragmentManager(), R.id.frag_map)).panTo(new LatLng(-33.5, 151.25));
            assertEquals("33°30'0.0\"S 151°15'0.0\"E", text(v, R.id.tv_coords));
            // Saving returns RESULT_OK with the map centre as res_lat and res_lon, whatever the
            // starting point was.
            v.findViewById(R.id.ib_save).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            Intent res = shadowOf(a).getResultIntent();
            assertEquals(-33.5, res.getDoubleExtra("res_lat", 0), 1e-9);
            assertEquals(151.25, res.getDoubleExtra("res_lon", 0), 1e-9);
        }
    }
}
