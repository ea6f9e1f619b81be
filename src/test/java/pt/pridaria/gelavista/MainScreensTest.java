/*
 * Drives MainActivity under Robolectric to check its screens: which tab fills the content frame
 * after the location-permission answer and after each bottom-bar click, how the species grid leads
 * into SpecieInfoActivity, and which intent each settings button starts. The static helpers idle,
 * tab, startMain and text are shared with MapTest. Each test follows the same order: start the
 * activity, act on a view, drain the main looper so queued fragment work runs, then assert on the
 * fragment, view text or started intent.
 */
package pt.pridaria.gelavista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import pt.cytafen.core.ggutils.GGOSLicensesActivity;
import pt.pridaria.gelavista.acts.MainActivity;
import pt.pridaria.gelavista.acts.SpecieInfoActivity;
import pt.pridaria.gelavista.frags.main.AccountFragment;
import pt.pridaria.gelavista.frags.main.AvistMapFragment;
import pt.pridaria.gelavista.frags.main.SettingsFragment;
import pt.pridaria.gelavista.frags.main.SpecsListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Runs the tasks queued on the main looper; fragment transactions and posted work take effect
     * only after this, so tab assertions must follow it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the fragment currently placed in the fl_content frame, or null when none has been
     * placed yet.
     */
    static Fragment tab(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }

    /** Starts MainActivity and denies its location request, which shows the map tab. */
    static MainActivity startMain() {
        // During setup the activity asks for a permission; the next line reads that request back
        // so it can be answered.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Calls the callback directly with the recorded request code, so the activity treats the
        // denial as the answer to its own request.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        return a;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if v has no such child.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Job 1: the map tab waits for the location answer; the bottom bar switches the tabs. */
    @Test
    public void tabsFollowPermissionAnswerAndBottomBar() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any permission answer no tab is shown, so the map tab waits for it.
        assertNull(tab(a));
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(AvistMapFragment.class, tab(a).getClass());
        // items and tabs are parallel: clicking items[i] must leave tabs[i] in the frame; the list
        // ends on nav_map to check the map tab can be reached again after leaving it.
        int[] items = {R.id.nav_specs, R.id.nav_account, R.id.nav_settings, R.id.nav_map};
        Class<?>[] tabs = {SpecsListFragment.class, AccountFragment.class, SettingsFragment.class, AvistMapFragment.class};
        for (int i = 0; i < items.length; i++) {
            a.findViewById(items[i]).performClick();
            idle();
            assertEquals(tabs[i], tab(a).getClass());
        }
    }

    /** Job 2: species in LocalDB fill the grid; a click opens SpecieInfoActivity with name and description. */
    @Test
    public void speciesGridOpensSpeciesInfo() throws Exception {
        // Velella is added first and has the higher id, yet the grid shows it at position 1, so
        // the assertions pin an order other than insertion order.
        TestSupport.addSpec(9, "Velella velella", "[]");
        TestSupport.addSpec(7, "Aurelia aurita", "[]");
        MainActivity a = startMain();
        a.findViewById(R.id.nav_specs).performClick();
        idle();
        GridView gv = a.findViewById(R.id.gv_species);
        assertEquals(2, gv.getCount());
        // Asking the adapter for a fresh view at position 1 gives the text the grid would show,
        // without needing a laid-out child.
        View item = gv.getAdapter().getView(1, null, gv);
        assertEquals("Velella velella", text(item, R.id.tv_name));
        // The third argument passes the adapter's row id; the started intent then carries 9, the
        // species id of Velella.
        gv.performItemClick(item, 1, gv.getItemIdAtPosition(1));
        Intent i = TestSupport.nextStarted();
        assertEquals(9L, i.getLongExtra(SpecieInfoActivity.EXTRA_SPECID, -1));
        // The captured intent is fed straight into a new SpecieInfoActivity, so the screen is
        // checked with exactly the extras the grid sent.
        SpecieInfoActivity s = Robolectric.buildActivity(SpecieInfoActivity.class, i).setup().get();
        assertEquals("Velella velella", s.getTitle().toString());
        assertEquals("Descrição de Velella velella", text(s.getWindow().getDecorView(), R.id.tv_description));
    }

    /** Job 7: each settings link starts the intent it is wired to; bt_oslics opens the licences list. */
    @Test
    public void settingsLinksAndLicences() throws Exception {
        MainActivity a = startMain();
        a.findViewById(R.id.nav_settings).performClick();
        idle();
        String site = "https://app.example/politica-de-privacidade/", mail = "mailto:contact@app.example";
        // Each row holds a button id, the expected action, the expected data URI as a string and
        // the expected subject; a null subject means the intent must carry no EXTRA_SUBJECT, since
        // getStringExtra then returns null.
        Object[][] links = {
                {R.id.bt_about, Intent.ACTION_VIEW, "http://app.example/", null},
                {R.id.bt_feddback, Intent.ACTION_SENDTO, mail, "GelAvista APP (Android) - Feedback"},
                {R.id.bt_fb, Intent.ACTION_VIEW, "https://www.facebook.com/example-page/", null},
                {R.id.bt_reoprt, Intent.ACTION_SENDTO, mail, "GelAvista APP (Android) - Reportar um problema"},
                {R.id.bt_terms, Intent.ACTION_VIEW, site, null},
                {R.id.bt_policy, Intent.ACTION_VIEW, site, null}};
        // The assertions rely on each click starting its intent synchronously, with no looper idle
        // between clicks.
        for (Object[] l : links) {
            a.findViewById((int) l[0]).performClick();
            Intent i = TestSupport.nextStarted();
            assertEquals(l[1], i.getAction());
            assertEquals(l[2], i.getDataString());
            assertEquals(l[3], i.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        a.findViewById(R.id.bt_oslics).performClick();
        // The licences screen is built from the intent bt_oslics started, so it runs with the
        // extras sent from the settings screen.
        GGOSLicensesActivity lic = Robolectric.buildActivity(GGOSLicensesActivity.class, TestSupport.nextStarted()).setup().get();
        ViewGroup content = lic.findViewById(android.R.id.content);
        // Walks content, its first child, then that child's first child to reach the view with one
        // row per licence; a different layout there breaks these casts.
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Seven rows are expected, and row 2 joins the library name and its licence with a
        // newline.
        assertEquals(7, list.getChildCount());
        assertEquals("Picasso\nApache License 2.0", ((TextView) list.getChildAt(2)).getText().toString());
    }
}
