/*
 * Tests the account tab of MainActivity and the screens it opens. They cover the profile display
 * and logout, the signed-out prompt, and what happens to the session when the server is down or
 * rejects the token. They also cover profile editing with gallery and camera avatars, sighting
 * history paging, and account deletion with a mailed code. Each test creates its account with the
 * AuthTest helpers, drives activities by clicking views and idling the main looper, and follows
 * started intents with next(). The checks read both the UI and the server's profile endpoint.
 * Gallery serves the JPEG written by jpeg(), so picking an image through MediaStore works inside
 * the test.
 */
package pt.pridaria.gelavista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.gelavista.AuthTest.*;
import static pt.pridaria.gelavista.TestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.acts.MainActivity;
import pt.pridaria.gelavista.acts.StartActivity;
import pt.pridaria.gelavista.acts.auth.AvistHistoryActivity;
import pt.pridaria.gelavista.acts.auth.DeleteAccountActivity;
import pt.pridaria.gelavista.acts.auth.DeleteAccountConfirmConfirmActivity;
import pt.pridaria.gelavista.acts.auth.LoginRegistActivity;
import pt.pridaria.gelavista.acts.auth.ProfileEditActivity;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.GASession;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The gallery: one picture, id 5, served as MediaStore serves it. */
    public static class Gallery extends ContentProvider {
        /**
         * Both query and openFile read this field, so profileEdit sets it to an existing JPEG
         * before registering the provider or resolving any gallery Uri.
         */
        static File pic;

        @Override public boolean onCreate() { return true; }
        /**
         * The columns are whatever projection the caller passes, and each row holds exactly two
         * values: the id parsed from the Uri and the file path. A projection with any other column
         * count makes MatrixCursor.addRow throw IllegalArgumentException. For image 5 the row is 5
         * plus the cached file's path.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{ContentUris.parseId(uri), pic.getPath()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only image 5 under the external images Uri opens. Any other Uri fails as a missing
            // file, so a request for the wrong picture shows up as an error.
            if (!uri.equals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 5)))
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(pic, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a 64x48 all-black RGB JPEG and closes the stream it was given, even when writing
     * fails, so callers hand over ownership of out. The 64-pixel width is where avatarWidth's
     * expected 8 comes from.
     */
    static void jpeg(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
    }

    /** Reports n sightings (place "Praia i", one species) through the app's report request, as the session's user. */
    static void report(int n) throws Exception {
        // Each pass builds one report and asserts the request succeeded, so a failure stops the
        // loop at that index. Dates step one minute per index, so the last one reported is the
        // newest. Latitude moves by i/100, so i = 11 gives 38.81.
        for (int i = 0; i < n; i++) {
            JSONObject basic = new JSONObject().put("date", 1700000000000L + i * 60000L).put("zones", new JSONArray().put(1))
                    .put("local", new JSONObject().put("text", "Praia " + i).put("coords", new JSONObject().put("lat", 38.7 + i / 100.0).put("lon", -9.1)));
            // Only id_1 is flagged true, so each sighting carries a single species.
            JSONObject data = new JSONObject().put("basic", basic)
                    .put("specs", new JSONObject().put("avisSpecs", new JSONObject().put("id_1", true).put("id_3", false)))
                    .put("navisobs", new JSONObject().put("avisCount", 2).put("obs", ""));
            assertEquals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS, call(GelAvistaAPI.ACTION_REPORT_AVIST, data.toString()).getStatus());
        }
    }

    /**
     * Selecting the tab only queues the fragment change. Idling the main looper runs it, so the
     * account views exist before callers look them up.
     */
    private static MainActivity accountTab(ActivityController<MainActivity> c) {
        ((BottomNavigationView) c.get().findViewById(R.id.bnv_main)).setSelectedItemId(R.id.nav_account);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Account tab: profile shown, logout clears the session and restarts. */
    @Test
    public void accountTabAndLogout() throws Exception {
        // The account exists and its token is in the session before MainActivity starts, so the
        // tab loads a signed-in profile.
        String token = login("conta@x.pt");
        MainActivity m = accountTab(Robolectric.buildActivity(MainActivity.class).setup());
        // The name arrives from the server asynchronously, hence the wait instead of a direct
        // read.
        waitUntil(() -> text(m, R.id.tv_name).equals("Ana Lima"));
        assertEquals("conta@x.pt", text(m, R.id.tv_email));
        click(m, R.id.bt_logout);
        next(StartActivity.class);
        assertTrue(m.isFinishing());
        assertNull(GASession.getSession(app()).getToken());
        // The old token must also be refused by the server afterwards, which shows up as status 0
        // on the profile request.
        assertEquals(0, post("/apiv2/ausr/profile/", new JSONObject(), token).getInt("status"));
    }

    /** Account tab without session shows the must-login prompt; a rejected token is dropped; offline keeps the session. */
    @Test
    public void accountTabWithoutSession() throws Exception {
        // Server up but no session stored, so the tab shows the must-login block.
        server();
        MainActivity m = accountTab(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(View.VISIBLE, m.findViewById(R.id.rl_mustlogin).getVisibility());
        click(m, R.id.bt_login);
        // Login and register open the same activity, told apart by the content id extra: 1 for
        // login, 2 for register.
        assertEquals(1, next(LoginRegistActivity.class).getIntExtra(LoginRegistActivity.EXTRA_CONTENT_ID, 0));
        click(m, R.id.bt_regist);
        assertEquals(2, next(LoginRegistActivity.class).getIntExtra(LoginRegistActivity.EXTRA_CONTENT_ID, 0));

        // A session with a token the server never issued is tried first with the server down. The
        // network error leaves the token untouched and the must-login block hidden.
        serverDown();
        GASession.setSession(app(), "revogado", "Ana", "a@x.pt");
        MainActivity off = accountTab(Robolectric.buildActivity(MainActivity.class).setup());
        waitShown(off, R.string.generic_network_error);
        assertEquals("revogado", GASession.getSession(app()).getToken());
        assertEquals(View.GONE, off.findViewById(R.id.rl_mustlogin).getVisibility());

        // With the server back, the same token is rejected, so the app drops it from the session
        // and shows the must-login block.
        server();
        MainActivity bad = accountTab(Robolectric.buildActivity(MainActivity.class).setup());
        waitUntil(() -> bad.findViewById(R.id.rl_mustlogin).getVisibility() == View.VISIBLE);
        assertNull(GASession.getSession(app()).getToken());
    }

    /** Profile edit: new name and gallery avatar saved and shown again; camera avatar; empty name; server down. */
    @Test
    public void profileEdit() throws Exception {
        startProviders();
        Gallery.pic = new File(app().getCacheDir(), "foto.jpg");
        jpeg(new java.io.FileOutputStream(Gallery.pic));
        // Registered under the MediaStore authority so the app's resolver reaches Gallery for
        // MediaStore image Uris. The picture file has to exist first.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        String token = login("perfil@x.pt");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = accountTab(mc);
        waitUntil(() -> text(m, R.id.tv_name).equals("Ana Lima"));
        click(m, R.id.bt_edit);
        ProfileEditActivity p = start(ProfileEditActivity.class, next(ProfileEditActivity.class));
        waitUntil(() -> text(p, R.id.et_uname).equals("Ana Lima"));
        assertEquals("perfil@x.pt", text(p, R.id.et_email));
        // A name of just a space is refused locally: the field is marked and nothing is sent.
        EditText name = field(p, R.id.et_uname, " ");
        click(p, R.id.bt_save);
        assertTrue(marked(name));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(p, R.id.bt_editpic);
        // Advances the main looper clock by one second, so work delayed after bt_editpic runs
        // before the gallery button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(p, R.id.ib_attach_from_gallery);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker result is delivered by hand as image 5, which Gallery serves. The
        // 64-pixel-wide JPEG then shows 8 pixels wide.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 5)));
        assertEquals(8, avatarWidth(p));
        name.setText("Rita Sousa Reis");
        click(p, R.id.bt_save);
        waitShown(p, R.string.account_save_success);
        assertTrue(p.isFinishing());
        // The saved name comes back split at the first space: "Rita Sousa Reis" becomes fn "Rita"
        // and ln "Sousa Reis".
        JSONObject profile = post("/apiv2/ausr/profile/", new JSONObject(), token).getJSONObject("result");
        assertEquals("Rita", profile.getString("fn"));
        assertEquals("Sousa Reis", profile.getString("ln"));
        String avatar = profile.getString("a");
        assertTrue(avatar.startsWith("/media/avatars/"));
        assertEquals("Rita Sousa Reis", GASession.getSession(app()).getUname());
        // Pausing and resuming MainActivity makes the account tab refresh, which must show the new
        // name and load the avatar.
        mc.pause().resume();
        waitUntil(() -> text(m, R.id.tv_name).equals("Rita Sousa Reis"));
        waitUntil(() -> ((ImageView) m.findViewById(R.id.iv_pic)).getDrawable() != null);

        // A fresh editor started with an empty intent, for the camera path.
        ActivityController<ProfileEditActivity> cc = Robolectric.buildActivity(ProfileEditActivity.class, new Intent()).setup();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(cc.get(), R.id.ib_take_photo);
        Intent shot = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // Acts as the camera: writes a JPEG to the Uri the app put in EXTRA_OUTPUT.
        jpeg(app().getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // The editor is recreated before the result arrives. The result carries no data, so the
        // picture can only be read from the output Uri kept across recreation.
        ProfileEditActivity cam = cc.recreate().get();
        waitUntil(() -> text(cam, R.id.et_uname).equals("Rita Sousa Reis"));
        shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals(8, avatarWidth(cam));
        click(cam, R.id.bt_save);
        waitShown(cam, R.string.account_save_success);
        // A different avatar path on the server shows the camera picture replaced the gallery one.
        assertNotEquals(avatar, post("/apiv2/ausr/profile/", new JSONObject(), token).getJSONObject("result").getString("a"));

        // With the server down, loading the profile fails with the network error, saving fails the
        // same way, and the editor stays open.
        serverDown();
        ProfileEditActivity off = start(ProfileEditActivity.class, new Intent());
        waitShown(off, R.string.generic_network_error);
        field(off, R.id.et_uname, "Rita");
        click(off, R.id.bt_save);
        waitShown(off, R.string.generic_network_error);
        assertFalse(off.isFinishing());
    }

    /** The width of the avatar shown, a 64-pixel-wide picture decoded at 1/8 of each side. */
    private static int avatarWidth(Activity a) {
        // Throws ClassCastException unless the image view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_pic)).getDrawable()).getBitmap().getWidth();
    }

    /** Sighting history: first page of 10, scrolling down loads the next page. */
    @Test
    public void history() throws Exception {
        login("hist@x.pt");
        // Twelve sightings: two more than the first page holds.
        report(12);
        MainActivity m = accountTab(Robolectric.buildActivity(MainActivity.class).setup());
        click(m, R.id.bt_avisthist);
        AvistHistoryActivity h = start(AvistHistoryActivity.class, next(AvistHistoryActivity.class));
        RecyclerView rv = h.findViewById(R.id.rv_histitens);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        // Idles once more so the RecyclerView lays out its rows before child 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Newest first, so Praia 11, which has the latest date, is on top. The species text keeps
        // a trailing separator after its single name.
        assertEquals("Praia 11", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_resumelocal)).getText().toString());
        assertEquals("Pelagia noctiluca, ", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_resumespecs)).getText().toString());
        // Scrolling far past the end asks for the next page, and the two remaining sightings bring
        // the count to 12.
        rv.scrollBy(0, 10000);
        waitUntil(() -> rv.getAdapter().getItemCount() == 12);
    }

    /** Account deletion with the mailed code; empty fields, server down, unknown e-mail, wrong code. */
    @Test
    public void deleteAccount() throws Exception {
        login("apagar@x.pt");
        MainActivity m = accountTab(Robolectric.buildActivity(MainActivity.class).setup());
        click(m, R.id.bt_deleteaccount);
        DeleteAccountActivity d = start(DeleteAccountActivity.class, next(DeleteAccountActivity.class));
        // An empty e-mail is refused locally and the field marked.
        click(d, R.id.bt_confirm);
        assertTrue(marked(d.findViewById(R.id.et_email)));
        EditText email = field(d, R.id.et_email, "outro@x.pt");
        serverDown();
        click(d, R.id.bt_confirm);
        waitShown(d, R.string.generic_network_error);
        login("apagar@x.pt");
        click(d, R.id.bt_confirm);
        waitShown(d, R.string.recovpasswed_invalidemail);
        email.setText("apagar@x.pt");
        click(d, R.id.bt_confirm);
        // The known e-mail moves on to the code screen, carrying the address in EXTRA_EMAIL.
        Intent i = next(DeleteAccountConfirmConfirmActivity.class);
        assertEquals("apagar@x.pt", i.getStringExtra(DeleteAccountConfirmConfirmActivity.EXTRA_EMAIL));
        assertTrue(d.isFinishing());
        DeleteAccountConfirmConfirmActivity c = start(DeleteAccountConfirmConfirmActivity.class, i);
        click(c, R.id.bt_confirm);
        assertTrue(marked(c.findViewById(R.id.et_code)));
        String code = server().lastMailedCode("apagar@x.pt");
        // Picks a code that always differs from the mailed one: 111111 only when the real code is
        // 000000.
        EditText et_code = field(c, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(c, R.id.bt_confirm);
        waitShown(c, R.string.recovpasswed_invalidconfirmcode);
        // The wrong code must leave the account usable.
        assertTrue(canLogin("apagar@x.pt", "segredo"));
        et_code.setText(code);
        click(c, R.id.bt_confirm);
        waitShown(c, R.string.remove_account_success);
        // Success clears the session token and finishes with RESULT_OK, after which the password
        // no longer works.
        assertNull(GASession.getSession(app()).getToken());
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertFalse(canLogin("apagar@x.pt", "segredo"));
    }
}
