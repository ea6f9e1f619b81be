package pt.pridaria.gelavista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.gelavista.AuthTest.*;
import static pt.pridaria.gelavista.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.pridaria.gelavista.acts.MainActivity;
import pt.pridaria.gelavista.acts.StartActivity;
import pt.pridaria.gelavista.acts.StartLoginActivity;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.GelAvistaData;

/**
 * Start-up flow: the login choice, the sync and the opening of main, with and without a server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs StartActivity through its half-second wait; the activity it opened, checked to be cls. */
    private static Intent splash(Class<?> cls) throws Exception {
        Activity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        // 600 ms passes the half-second wait with a margin; idling for less would leave nothing
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = next(cls);
        assertTrue(a.isFinishing());
        return next;
    }

    /** Start without session: login choice; "continue without account" syncs the catalogue and opens main. */
    @Test
    public void startWithoutAccount() throws Exception {
        server();
        // "Continue" returns to StartActivity, which syncs and only then opens main.
        click(start(StartLoginActivity.class, splash(StartLoginActivity.class)), R.id.bt_continue);
        next(StartActivity.class);
        splash(MainActivity.class);
        assertEquals(7, rows(LocalDB.TABLE_SPECS));
        // A successful sync sets a positive value at index 1.
        assertTrue(GelAvistaData.getSyncDates(app())[1] > 0);
    }

    /** Start with a session syncs and opens main; with the server down it still opens main, sync dates untouched. */
    @Test
    public void startWithSession() throws Exception {
        GASession.setSession(app(), "tok", "Ana", "a@x.pt");
        server();
        splash(MainActivity.class);
        assertEquals(7, rows(LocalDB.TABLE_SPECS));
        // Emptying the table lets the next run show whether any sync happened.
        new LocalDB(app()).deleteTableData(LocalDB.TABLE_SPECS);
        long[] dates = GelAvistaData.getSyncDates(app());
        serverDown();
        splash(MainActivity.class);
        assertEquals(0, rows(LocalDB.TABLE_SPECS));
        // A failed sync leaves the stored date unchanged, and main still opens.
        assertEquals(dates[1], GelAvistaData.getSyncDates(app())[1]);
    }
}
