/*
 * Robolectric tests of the two sync paths against the in-memory server: the map screen's sync menu
 * and the species grid's pull-to-refresh. The server is shared static state in TestSupport, so
 * each test sets the order itself. serverDown() before a request makes it fail; server()
 * afterwards starts a fresh one for the retry. The pull and hasPicture helpers drive the gestures
 * and the image checks, and waitUntil polls until the background requests finish.
 */
package pt.pridaria.gelavista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.gelavista.AccountTest.report;
import static pt.pridaria.gelavista.AuthTest.*;
import static pt.pridaria.gelavista.TestSupport.*;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.pridaria.gelavista.acts.MainActivity;
import pt.pridaria.gelavista.acts.SpecieInfoActivity;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GelAvistaData;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** A finger pulling the list down; Robolectric draws no frames, so the spinner's move-in animation is ended by hand. */
    private static void pull(SwipeRefreshLayout v) throws Exception {
        // All events share one timestamp, t, as both down time and event time. The finger goes
        // down at y=5, makes 24 moves of 25 px each, and is lifted at y=600, so the layout sees a
        // long, steady drag rather than a single jump.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 25; y <= 600; y += 25)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
        // View.onAnimationEnd is protected, so it is reached by reflection with setAccessible.
        // Only children that have an animation set receive the call.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < v.getChildCount(); i++)
            if (v.getChildAt(i).getAnimation() != null)
                end.invoke(v.getChildAt(i));
    }

    /**
     * A null item, such as a grid or pager child not laid out yet, gives false instead of
     * throwing. This lets waitUntil keep polling until the image has loaded.
     */
    private static boolean hasPicture(View item) {
        return item != null && ((ImageView) item.findViewById(R.id.iv_pic)).getDrawable() != null;
    }

    /** Map sync menu: server down gives the error and retry button; retry with the server up fills LocalDB and the map. */
    @Test
    public void mapSync() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The server is stopped before the activity starts, so the menu's sync request fails.
        // Because no sync succeeded, the second sync date stays -1.
        serverDown();
        MainActivity m = start(MainActivity.class, new Intent());
        assertTrue(shadowOf(m).clickMenuItem(R.id.menu_sync));
        waitUntil(() -> m.findViewById(R.id.ll_errorbuttons).getVisibility() == View.VISIBLE);
        assertEquals(m.getString(R.string.avist_progress_msg_error), ((TextView) m.findViewById(R.id.tv_loadmsg)).getText().toString());
        assertEquals(-1, GelAvistaData.getSyncDates(app())[1]);
        // server() starts a new instance. The counts of 3 checked below rely on report(3) running
        // against this restarted server before the retry.
        server();
        report(3);
        click(m, R.id.bt_tryagin);
        waitUntil(() -> m.findViewById(R.id.ll_onloading).getVisibility() == View.GONE);
        assertEquals(3, rows(LocalDB.TABLE_AVISTS));
        assertTrue(GelAvistaData.getSyncDates(app())[1] > 0);
        GGGoogMapFragment map = (GGGoogMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.fl_content)
                .getChildFragmentManager().findFragmentById(R.id.fmap);
        // A one-element array is used because the lambda may only write through an effectively
        // final holder. The assertion on the next line expects the callback to have run already.
        int[] markers = {0};
        map.onMapReadyCallback(g -> markers[0] = g.getMarkers().size());
        assertEquals(3, markers[0]);
    }

    /** Species grid: pull-to-refresh syncs the catalogue with the server's pictures, opens the species info carousel; server down keeps the grid. */
    @Test
    public void speciesGrid() throws Exception {
        // Picasso needs its content provider, so without this step no picture would load and
        // hasPicture would never turn true.
        startProviders();
        server();
        MainActivity m = start(MainActivity.class, new Intent());
        ((BottomNavigationView) m.findViewById(R.id.bnv_main)).setSelectedItemId(R.id.nav_specs);
        // Running the main looper lets the switch to the species tab finish, so that gv_species
        // and sr_sync exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = m.findViewById(R.id.gv_species);
        SwipeRefreshLayout sync = m.findViewById(R.id.sr_sync);
        // The grid starts empty because the catalogue only arrives from the server.
        assertEquals(0, grid.getCount());
        pull(sync);
        // The test waits for both the six items and the spinner stopping, because the count alone
        // can be reached while the refresh is still running.
        waitUntil(() -> grid.getCount() == 6 && !sync.isRefreshing());
        waitUntil(() -> hasPicture(grid.getChildAt(0)));
        assertEquals("Pelagia noctiluca", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // The click is on position 0 with the adapter's own id for that position. The expected
        // EXTRA_SPECID of 1 is the first species' id.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent i = next(SpecieInfoActivity.class);
        assertEquals(1, i.getLongExtra(SpecieInfoActivity.EXTRA_SPECID, -1));
        SpecieInfoActivity s = start(SpecieInfoActivity.class, i);
        assertEquals("Pelagia noctiluca", s.getTitle().toString());
        assertTrue(((TextView) s.findViewById(R.id.tv_description)).getText().toString().startsWith("Medusa-luminosa."));
        ViewPager pics = s.findViewById(R.id.vp_specpics);
        waitUntil(() -> hasPicture(pics.getChildAt(0)));

        // With the server down, a second pull still starts refreshing at once and stops after the
        // failure. The six items already loaded stay in the grid.
        serverDown();
        pull(sync);
        assertTrue(sync.isRefreshing());
        waitUntil(() -> !sync.isRefreshing());
        assertEquals(6, grid.getCount());
    }
}
