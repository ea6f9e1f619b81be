/*
 * Tests the add-sighting wizard in AddAvistActivity. The first test runs a full report started
 * from MainActivity through the photo, place, species, count and summary steps, then checks it in
 * the local database and the history list. Another checks that missing mandatory fields stop their
 * step and that going back keeps typed input. A third checks a send that fails with the server
 * down. Steps advance with next(), which clicks bt_next and idles the main looper, and step()
 * reads the fragment currently in fl_steps. Results of launched pickers and the location screen
 * are handed back by hand with receiveResult.
 */
package pt.pridaria.gelavista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.gelavista.TestSupport.addSpec;
import static pt.pridaria.gelavista.TestSupport.app;
import static pt.pridaria.gelavista.TestSupport.call;
import static pt.pridaria.gelavista.TestSupport.nextStarted;
import static pt.pridaria.gelavista.TestSupport.server;
import static pt.pridaria.gelavista.TestSupport.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.gggoogmaps.GGGoogMapUtils;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.acts.MainActivity;
import pt.pridaria.gelavista.acts.auth.AvistHistoryActivity;
import pt.pridaria.gelavista.acts.avists.AddAvistActivity;
import pt.pridaria.gelavista.acts.avists.LocSelectionActivity;
import pt.pridaria.gelavista.frags.addavist.AddAvistF2BasicInfoFragment;
import pt.pridaria.gelavista.frags.addavist.AddAvistF3SpeciesFragment;
import pt.pridaria.gelavista.frags.addavist.AddAvistF5ResumeFragment;
import pt.pridaria.gelavista.frags.addavist.AddAvistF6SuccessFragment;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.GelAvistaData;

@RunWith(RobolectricTestRunner.class)
public class AddAvistTest {

    @Before
    public void setUp() throws Exception {
        server();
        TestSupport.startProviders();
    }

    /** Report flow: MainActivity's button, photos, place and map point, zones, species, count, send; sync and history show it. */
    @Test
    public void reportFromMainReachesLocalDbAndHistory() throws Exception {
        // A unique e-mail per run, so registration never meets an address already taken. It also
        // goes into the observation text so the sighting can be found later.
        String email = "avist" + System.nanoTime() + "@mail.pt";
        call("99", "/apiv2/usr/regist/", new JSONObject().put("fn", "Rita").put("ln", "Sousa").put("e", email).put("p", "segredo1").toString(), "JSOBJECT");
        // Confirms with the code the server mailed. The reply's t and n fields become the session
        // token and name.
        JSONObject s = (JSONObject) call("99", "/apiv2/usr/confirmregist/", new JSONObject().put("e", email).put("c", server().lastMailedCode(email)).toString(), "JSOBJECT").getData();
        GASession.setSession(app(), s.getString("t"), s.getString("n"), email);
        // Syncing first fills the local species table that the species step builds its rows from.
        assertEquals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS, call(GelAvistaAPI.ACTION_SYNC).getStatus());
        // Location permissions are granted before any screen asks for them.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.bt_addavist).performClick();
        AddAvistActivity a = Robolectric.buildActivity(AddAvistActivity.class, nextStarted()).setup().get();

        a.findViewById(R.id.ib_attach_from_gallery).performClick();
        Intent pick = nextStarted();
        // Two picked pictures arrive as ClipData, the way a multi-select picker returns them.
        ClipData clip = ClipData.newRawUri(null, photo(a, "a"));
        clip.addItem(new ClipData.Item(photo(a, "b")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();
        ViewGroup thumbs = a.findViewById(R.id.ll_attachs_thundnails);
        assertEquals(2, thumbs.getChildCount());
        // The 40-pixel-wide picture shows 5 pixels wide, 1/8 of its width.
        assertEquals(5, ((BitmapDrawable) ((ImageView) thumbs.getChildAt(0).findViewById(R.id.iv_pic)).getDrawable()).getBitmap().getWidth());
        // Deleting hides the thumbnail view instead of removing it, so the child count stays 2
        // while only one picture goes on.
        thumbs.getChildAt(0).findViewById(R.id.ib_delete).performClick();
        assertEquals(View.GONE, thumbs.getChildAt(0).getVisibility());
        next(a);

        ((EditText) a.findViewById(R.id.et_local)).setText("Praia da Rocha");
        a.findViewById(R.id.ib_coords).performClick();
        Intent sel = nextStarted();
        LocSelectionActivity loc = Robolectric.buildActivity(LocSelectionActivity.class, sel).setup().get();
        GGGoogMapFragment mf = (GGGoogMapFragment) loc.getSupportFragmentManager().findFragmentById(R.id.frag_map);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mf.getChildFragmentManager().findFragmentById(R.id.gmap)).getMapAsync(m -> map[0] = m);
        map[0].panTo(new LatLng(37.1195, -8.5372));
        loc.findViewById(R.id.ib_save).performClick();
        assertTrue(loc.isFinishing());
        // The location screen's result is forwarded to the wizard by hand, using the code and
        // intent it set on finishing.
        shadowOf(a).receiveResult(sel, shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
        idle();
        String coords = GGGoogMapUtils.format_coords_in_degrees(37.1195, -8.5372);
        // The chosen point is shown formatted exactly as GGGoogMapUtils formats it.
        assertEquals(coords, ((TextView) a.findViewById(R.id.tv_coords)).getText().toString());
        a.findViewById(R.id.tb_praia).performClick();
        a.findViewById(R.id.tb_mar).performClick();
        next(a);

        // Taps the first two species toggles of the first row, so two species are selected.
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.ll_specs)).getChildAt(0);
        row.getChildAt(0).performClick();
        row.getChildAt(1).performClick();
        next(a);

        ((SeekBar) a.findViewById(R.id.sb_navistados)).setProgress(3);
        String obs = "Muitas na areia " + email;
        ((EditText) a.findViewById(R.id.et_obs)).setText(obs);
        next(a);

        assertTrue(step(a) instanceof AddAvistF5ResumeFragment);
        assertEquals("Praia da Rocha\n" + coords, text(a, R.id.tv_resumeloc));
        // The summary lists zone 2's label before zone 1's.
        assertEquals(GelAvistaData.getLabelForZone(a, 2) + ", " + GelAvistaData.getLabelForZone(a, 1), text(a, R.id.tv_resumezonas));
        assertEquals("Pelagia noctiluca, Physalia physalis", text(a, R.id.tv_resumespecs));
        assertEquals(a.getString(R.string.resume_navists, "6-10"), text(a, R.id.tv_resumecounts));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.ll_resumepics)).getChildCount());
        next(a);
        // Sending is asynchronous, so the success step is waited for; the following click closes
        // the wizard.
        waitUntil(() -> step(a) instanceof AddAvistF6SuccessFragment);
        next(a);
        assertTrue(a.isFinishing());

        // A second sync brings the sent sighting into the local database.
        call(GelAvistaAPI.ACTION_SYNC);
        LocalDB db = new LocalDB(app());
        long id = -1;
        Cursor c = db.getAvists();
        // Scans every stored sighting for the one whose column 9 holds this run's observation and
        // takes its id from column 1. If none matches, id stays -1 and moveToFirst below fails.
        while (c.moveToNext())
            if (obs.equals(c.getString(9)))
                id = c.getLong(1);
        c = db.getAvist(id);
        assertTrue(c.moveToFirst());
        assertEquals(37.1195, c.getDouble(5), 1e-9);
        assertEquals(-8.5372, c.getDouble(6), 1e-9);
        assertEquals(1, c.getInt(3));
        assertEquals(1, c.getInt(4));
        assertEquals(3, c.getInt(7));
        // Column 8 holds the pictures as a JSON array with one entry, since the other picture was
        // deleted.
        assertEquals(1, new JSONArray(c.getString(8)).length());
        assertEquals(2, db.getSpecsForAvist(id).getCount());

        AvistHistoryActivity h = Robolectric.buildActivity(AvistHistoryActivity.class).setup().get();
        RecyclerView rv = h.findViewById(R.id.rv_histitens);
        waitUntil(() -> rv.getAdapter() != null);
        assertEquals(1, rv.getAdapter().getItemCount());
        // Measuring and laying out the list gives it child views; without a layout getChildAt(0)
        // would be null.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        assertEquals("Praia da Rocha", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_resumelocal)).getText().toString());
    }

    /** Mandatory fields: no place, no zone, no species stop the step with its message; back keeps what was typed. */
    @Test
    public void stepsStopOnMissingFieldsAndBackKeepsInput() throws Exception {
        // One local species, so the species step has a row to tick.
        addSpec(1, "Pelagia noctiluca", "");
        AddAvistActivity a = Robolectric.buildActivity(AddAvistActivity.class).setup().get();
        // The first step has nothing mandatory. The second click tries to leave the basic info
        // step with no place.
        next(a);
        next(a);
        assertStopped(a, AddAvistF2BasicInfoFragment.class, R.string.add_avist_mandatory_field_local);
        ((EditText) a.findViewById(R.id.et_local)).setText("Nazaré");
        next(a);
        assertStopped(a, AddAvistF2BasicInfoFragment.class, R.string.add_avist_mandatory_field_zones);
        // Going back from basic info and forward again must keep the typed place.
        a.findViewById(R.id.bt_back).performClick();
        next(a);
        assertEquals("Nazaré", text(a, R.id.et_local));
        a.findViewById(R.id.tb_mar).performClick();
        next(a);
        next(a);
        // Leaving the species step with none ticked is stopped.
        assertStopped(a, AddAvistF3SpeciesFragment.class, R.string.add_avist_mandatory_field_species);
        firstSpec(a).performClick();
        // Going back from species keeps both the place and the zone toggle.
        a.findViewById(R.id.bt_back).performClick();
        assertEquals("Nazaré", text(a, R.id.et_local));
        assertTrue(((ToggleButton) a.findViewById(R.id.tb_mar)).isChecked());
        next(a);
        assertTrue(((ToggleButton) firstSpec(a)).isChecked());
        next(a);
        ((EditText) a.findViewById(R.id.et_obs)).setText("Muitas");
        next(a);
        // Going back from the summary keeps the observation text.
        a.findViewById(R.id.bt_back).performClick();
        assertEquals("Muitas", text(a, R.id.et_obs));
    }

    /** Sending with the server down shows the network error and stays on the summary. */
    @Test
    public void sendWithServerDownStaysOnSummary() throws Exception {
        addSpec(1, "Pelagia noctiluca", "");
        AddAvistActivity a = Robolectric.buildActivity(AddAvistActivity.class).setup().get();
        next(a);
        ((EditText) a.findViewById(R.id.et_local)).setText("Peniche");
        a.findViewById(R.id.tb_praia).performClick();
        next(a);
        firstSpec(a).performClick();
        next(a);
        next(a);
        // Taken down only after every step is filled, just before the send.
        TestSupport.serverDown();
        next(a);
        // Waiting until bt_next is enabled again means the failed send has finished.
        waitUntil(() -> a.findViewById(R.id.bt_next).isEnabled());
        assertStopped(a, AddAvistF5ResumeFragment.class, R.string.generic_network_error);
        // The progress bar is hidden again after the failure.
        assertEquals(View.GONE, a.findViewById(R.id.pb_sending).getVisibility());
    }

    /** A picture file in the app's pictures folder, as the picker hands it back: a content Uri. */
    private static Uri photo(Activity a, String name) throws Exception {
        // Writes a 40x30 JPEG under the app's external pictures folder and returns a Uri from the
        // app's FileProvider authority. getUriForFile throws IllegalArgumentException for a file
        // outside the paths that provider shares.
        File f = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return FileProvider.getUriForFile(a, "pt.pridaria.gelavista.fileprovider", f);
    }

    private static void assertStopped(AddAvistActivity a, Class<?> stepClass, int msg) throws Exception {
        // Compares exact classes, so a subclass of the expected step would fail.
        assertEquals(stepClass, step(a).getClass());
        AuthTest.waitShown(a, msg);
    }

    private static View firstSpec(Activity a) {
        // The first toggle in the first row of ll_specs.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.ll_specs)).getChildAt(0)).getChildAt(0);
    }

    private static Fragment step(AddAvistActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fl_steps);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The click only queues the fragment change; idling runs it so the new step is in place.
     */
    private static void next(Activity a) {
        a.findViewById(R.id.bt_next).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
