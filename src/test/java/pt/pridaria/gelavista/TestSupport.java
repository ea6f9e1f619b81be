package pt.pridaria.gelavista;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.sqlite.LocalDB;
import stubs.server.GelAvistaServer;

/** Shared steps of the tests: the server stand-in, waiting for the app's requests, LocalDB rows. */
public final class TestSupport {

    private static GelAvistaServer server;

    /** The server stand-in on the port the build gave the app (gelavista.server), started once. */
    public static GelAvistaServer server() throws Exception {
        if (server == null)
            server = GelAvistaServer.start(Integer.parseInt(System.getProperty("gelavista.server").replaceAll(".*:", "")));
        return server;
    }

    /** Stops the server stand-in, so that the app's next requests find nothing there. */
    public static void serverDown() {
        if (server != null)
            server.stop();
        // This is cleared even when no server was running, so server() always starts a new one
        // afterwards.
        server = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the manifest's content providers, as a device does when the app starts (Picasso needs its one). */
    @SuppressWarnings("unchecked")
    public static void startProviders() throws Exception {
        for (ProviderInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
    }

    /** Runs the main looper, letting background requests go on, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 20 ms, then checks. At most 500 rounds of
        // 20 ms real sleep gives the 10 s limit.
        for (int i = 0; i < 500; i++) {
            // The condition is checked after idling, so results the app posted to the main looper
            // are already applied.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            // The real sleep gives background request threads time to run. The paused main looper
            // itself only moves when it is idled.
            Thread.sleep(20);
        }
        // An AssertionError makes the test fail rather than end with an error.
        throw new AssertionError("timed out");
    }

    /** Runs one request through the app's GelAvistaAPI and waits for its result. */
    public static GGAsyncTaskResult call(String... args) throws InterruptedException {
        // The one-element array lets the anonymous listener hand the result out.
        GGAsyncTaskResult[] res = new GGAsyncTaskResult[1];
        new GelAvistaAPI(new GGAsyncTaskListener_v2() {
            @Override
            public void updateMessage(String msg) {
            }

            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                // The result may be posted to the main looper, so it only arrives while waitUntil
                // idles that looper.
                res[0] = result;
            }
        }, app()).executeAsync(args);
        waitUntil(() -> res[0] != null);
        return res[0];
    }

    /** The next activity that the app started, waiting for it. */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait. Robolectric's
        // getNextStartedActivity removes it from the queue, so each call gives the next one.
        waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * This writes straight into LocalDB, without the server. The species is available both for
     * sightings and for info, and its position equals its id.
     */
    public static void addSpec(long id, String name, String pics) {
        ContentValues cv = new ContentValues();
        cv.put(LocalDB.COLUMN_SPEC_SERVERID.getName(), id);
        cv.put(LocalDB.COLUMN_SPEC_NAME.getName(), name);
        cv.put(LocalDB.COLUMN_SPEC_DESCR.getName(), "Descrição de " + name);
        cv.put(LocalDB.COLUMN_SPEC_AVALABLE_FOR_AVIST.getName(), 1);
        cv.put(LocalDB.COLUMN_SPEC_AVALABLE_FOR_INFO.getName(), 1);
        cv.put(LocalDB.COLUMN_SPEC_PICS.getName(), pics);
        cv.put(LocalDB.COLUMN_SPEC_SHOWICON.getName(), 0);
        cv.put(LocalDB.COLUMN_SPEC_POSITION.getName(), id);
        cv.put(LocalDB.COLUMN_SPEC_ITALICNAME.getName(), 1);
        new LocalDB(app()).getDB().insert(LocalDB.TABLE_SPECS, null, cv);
    }

    /**
     * The booleans are stored as 1 or 0, the attachments are always "[]", and the notes are "Notas
     * <id>". Each spec id gets one link row, so a repeated id gives a repeated link.
     */
    public static void addAvist(long id, long date, boolean sea, boolean beach, double lat, double lon, int navists, long... specs) {
        ContentValues cv = new ContentValues();
        cv.put(LocalDB.COLUMN_AVIST_SERVERID.getName(), id);
        cv.put(LocalDB.COLUMN_AVIST_DATETIME.getName(), date);
        cv.put(LocalDB.COLUMN_AVIST_ONSEA.getName(), sea ? 1 : 0);
        cv.put(LocalDB.COLUMN_AVIST_ONBEACH.getName(), beach ? 1 : 0);
        cv.put(LocalDB.COLUMN_AVIST_LAT.getName(), lat);
        cv.put(LocalDB.COLUMN_AVIST_LON.getName(), lon);
        cv.put(LocalDB.COLUMN_AVIST_NAVISTS.getName(), navists);
        cv.put(LocalDB.COLUMN_AVIST_ATTACHS.getName(), "[]");
        cv.put(LocalDB.COLUMN_AVIST_OBS.getName(), "Notas " + id);
        // One LocalDB is used both for the sighting and for its links.
        LocalDB db = new LocalDB(app());
        db.getDB().insert(LocalDB.TABLE_AVISTS, null, cv);
        for (long spec : specs) {
            ContentValues link = new ContentValues();
            link.put(LocalDB.COLUMN_AVISTSPEC_AVISTID.getName(), id);
            link.put(LocalDB.COLUMN_AVISTSPEC_SPECID.getName(), spec);
            db.getDB().insert(LocalDB.TABLE_AVISTSSPECS, null, link);
        }
    }
}
