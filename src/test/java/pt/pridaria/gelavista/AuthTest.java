/*
 * Shared helpers and Robolectric tests for signing in: login, registration with a mailed code,
 * password recovery and password change. The helpers call the test server directly through the
 * app's HTTP client. They create accounts, read mailed codes through server(), and check whether a
 * password still works. The tests drive the activities by clicking and reading views, and
 * AccountTest and AddAvistTest reuse these helpers. A check that shows a message waits for it to
 * appear and then lets it go away, so a later wait for the same message cannot match an old one.
 */
package pt.pridaria.gelavista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.gelavista.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pt.cytafen.core.ggutils.server.GGHTTPClient;
import pt.pridaria.gelavista.acts.MainActivity;
import pt.pridaria.gelavista.acts.StartLoginActivity;
import pt.pridaria.gelavista.acts.auth.LoginRegistActivity;
import pt.pridaria.gelavista.acts.auth.PasswdEditActivity;
import pt.pridaria.gelavista.acts.auth.PasswdEditSuccessActivity;
import pt.pridaria.gelavista.acts.auth.PasswdRecoveryActivity;
import pt.pridaria.gelavista.acts.auth.PasswdRecoveryConfirmConfirmActivity;
import pt.pridaria.gelavista.acts.auth.ProfileEditActivity;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GASession;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /** Posts JSON to the server stand-in through the app's HTTP client; the parsed reply. */
    static JSONObject post(String path, JSONObject body, String token) throws Exception {
        // The Authorization header is added only when a token is given; the regist, confirm and
        // login calls pass null.
        ArrayList<Pair<String, String>> h = new ArrayList<>();
        if (token != null)
            h.add(new Pair<>("Authorization", "Token " + token));
        // The base address comes from the gelavista.server system property. The reply body, the
        // pair's second value, must be JSON or the JSONObject constructor throws JSONException.
        return new JSONObject(GGHTTPClient.post(System.getProperty("gelavista.server") + path, body.toString(), h).second);
    }

    /** A confirmed account "Ana Lima" on the server stand-in; its session token. */
    static String account(String email, String pwd) throws Exception {
        // Calls server() first; the tests count on this to have the server answering again after
        // serverDown().
        server();
        // The registration reply is not read; only the confirm reply is.
        post("/apiv2/usr/regist/", new JSONObject().put("fn", "Ana").put("ln", "Lima").put("e", email).put("p", pwd), null);
        // Confirms with the code the server mailed for this e-mail and returns the token in
        // result.t.
        return post("/apiv2/usr/confirmregist/", new JSONObject().put("e", email).put("c", server().lastMailedCode(email)), null)
                .getJSONObject("result").getString("t");
    }

    /** Creates the account and signs the app in with it; the token. */
    static String login(String email) throws Exception {
        String token = account(email, "segredo");
        // The session name matches the account's fn and ln joined with a space.
        GASession.setSession(app(), token, "Ana Lima", email);
        return token;
    }

    static boolean canLogin(String email, String pwd) throws Exception {
        // True only for status 1; any other status means the password was refused.
        return post("/apiv2/usr/login/", new JSONObject().put("e", email).put("p", pwd), null).getInt("status") == 1;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next started activity, checked to be of the class (a permission request before it is passed over). */
    static Intent next(Class<?> cls) throws Exception {
        // Skips started intents that name no component, such as a permission request, until one
        // names an activity.
        Intent i;
        while ((i = nextStarted()).getComponent() == null) ;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idles the main looper so whatever the click posted runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText field(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        // Returned so the test can change or check the same field later.
        return e;
    }

    static long rows(String table) {
        return DatabaseUtils.queryNumEntries(new LocalDB(app()).getDB(), table);
    }

    /** Whether the field has the error background. */
    static boolean marked(View v) {
        // Robolectric's shadow records which resource the background was created from; only the
        // error shape counts as marked.
        return shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.shape_inputmain_back_error;
    }

    /** Waits until the activity shows the message (a snackbar), then until it is gone. */
    static void waitShown(Activity a, int msg) throws Exception {
        waitUntil(() -> has(a.getWindow().getDecorView(), a.getString(msg)));
        // Runs four seconds of looper time so the snackbar is dismissed before the next check.
        // Otherwise a later wait for the same message could match this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the message;
     * partial matches do not count.
     */
    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (has(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Login → sync → main; empty fields, wrong password, server down, cancelled login. */
    @Test
    public void login() throws Exception {
        StartLoginActivity choice = start(StartLoginActivity.class, new Intent());
        // StartLoginActivity opens LoginRegistActivity for a result, and the intent is kept to
        // deliver results back later.
        click(choice, R.id.bt_login);
        Intent forResult = next(LoginRegistActivity.class);
        LoginRegistActivity lr = start(LoginRegistActivity.class, forResult);
        EditText email = lr.findViewById(R.id.et_email), pwd = lr.findViewById(R.id.et_pwd);
        // An empty e-mail is marked, and typing into the field clears the mark.
        click(lr, R.id.bt_singin);
        assertTrue(marked(email));
        email.setText("login@x.pt");
        assertFalse(marked(email));
        click(lr, R.id.bt_singin);
        assertTrue(marked(pwd));
        pwd.setText("segredo");
        // The form is valid but the server is down, so the reply is the network error.
        serverDown();
        click(lr, R.id.bt_singin);
        waitShown(lr, R.string.generic_network_error);
        // Creates the account, which also brings the server back.
        account("login@x.pt", "segredo");
        // A wrong password gives invalid credentials and stores no token.
        pwd.setText("errada");
        click(lr, R.id.bt_singin);
        waitShown(lr, R.string.login_invalid_credentils);
        assertNull(GASession.getSession(app()).getToken());
        pwd.setText("segredo");
        click(lr, R.id.bt_singin);
        waitUntil(lr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(lr).getResultCode());
        assertEquals("Ana Lima", GASession.getSession(app()).getUname());
        // A successful login syncs, leaving 7 rows in the species table.
        assertEquals(7, rows(LocalDB.TABLE_SPECS));
        // A cancelled result leaves the choice screen where it is; an OK result moves on to
        // MainActivity and finishes it.
        shadowOf(choice).receiveResult(forResult, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app()).getNextStartedActivity());
        click(choice, R.id.bt_login);
        shadowOf(choice).receiveResult(next(LoginRegistActivity.class), Activity.RESULT_OK, null);
        next(MainActivity.class);
        assertTrue(choice.isFinishing());
    }

    /** Registration → mailed code (kept when the screen is recreated) → complete → main; each form check, server down, e-mail in use, wrong code. */
    @Test
    public void registration() throws Exception {
        StartLoginActivity choice = start(StartLoginActivity.class, new Intent());
        click(choice, R.id.bt_regist);
        Intent forResult = next(LoginRegistActivity.class);
        ActivityController<LoginRegistActivity> lc = Robolectric.buildActivity(LoginRegistActivity.class, forResult).setup();
        LoginRegistActivity lr = lc.get();
        // Checks run in field order (name, e-mail, password, confirmation), each empty one marked
        // in turn.
        click(lr, R.id.bt_singin);
        assertTrue(marked(lr.findViewById(R.id.et_uname)));
        field(lr, R.id.et_uname, "Rui Costa Silva");
        click(lr, R.id.bt_singin);
        assertTrue(marked(lr.findViewById(R.id.et_email)));
        EditText email = field(lr, R.id.et_email, "usado@x.pt");
        click(lr, R.id.bt_singin);
        assertTrue(marked(lr.findViewById(R.id.et_pwd)));
        field(lr, R.id.et_pwd, "abc");
        // A mismatched confirmation marks the field and shows the password error text.
        EditText confirm = field(lr, R.id.et_pwdconfirm, "abd");
        click(lr, R.id.bt_singin);
        assertTrue(marked(confirm));
        assertEquals(View.VISIBLE, lr.findViewById(R.id.tv_pwderror).getVisibility());
        // A trailing space in the confirmation is accepted: the next stop is the terms check, not
        // a mismatch.
        confirm.setText("abc ");
        click(lr, R.id.bt_singin);
        waitShown(lr, R.string.regist_must_accept_terms);
        ((CheckBox) lr.findViewById(R.id.cb_termsandconditions)).setChecked(true);
        serverDown();
        click(lr, R.id.bt_singin);
        waitShown(lr, R.string.generic_network_error);
        // Creating an account with this e-mail brings the server back and takes the address, so
        // registration fails with regist_error.
        account("usado@x.pt", "x");
        click(lr, R.id.bt_singin);
        waitShown(lr, R.string.regist_error);
        email.setText("novo@x.pt");
        click(lr, R.id.bt_singin);
        // Once registration is accepted, the code field appears in the same activity.
        waitUntil(() -> lr.findViewById(R.id.et_code) != null);
        // Recreating the activity must keep the code step.
        LoginRegistActivity re = lc.recreate().get();
        click(re, R.id.bt_confirm);
        assertTrue(marked(re.findViewById(R.id.et_code)));
        String code = server().lastMailedCode("novo@x.pt");
        // A code that always differs from the mailed one.
        field(re, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(re, R.id.bt_confirm);
        waitShown(re, R.string.recovpasswed_invalidconfirmcode);
        // The loading overlay is hidden again after the failed confirm.
        assertEquals(View.GONE, re.findViewById(R.id.ll_loading).getVisibility());
        field(re, R.id.et_code, code);
        click(re, R.id.bt_confirm);
        waitUntil(() -> re.findViewById(R.id.bt_continue) != null);
        // Confirming syncs too, giving 7 species rows.
        assertEquals(7, rows(LocalDB.TABLE_SPECS));
        click(re, R.id.bt_continue);
        assertTrue(re.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(re).getResultCode());
        assertEquals("Rui Costa Silva", GASession.getSession(app()).getUname());
        JSONObject profile = post("/apiv2/ausr/profile/", new JSONObject(), GASession.getSession(app()).getToken()).getJSONObject("result");
        // The typed name is split at the first space: "Rui" and "Costa Silva".
        assertEquals("Rui", profile.getString("fn"));
        assertEquals("Costa Silva", profile.getString("ln"));
        // An OK result delivered to the choice screen leads to MainActivity.
        shadowOf(choice).receiveResult(forResult, Activity.RESULT_OK, null);
        next(MainActivity.class);
    }

    /** Password recovery from the login form with the mailed code; each check, unknown e-mail, wrong code, server down. */
    @Test
    public void passwordRecovery() throws Exception {
        LoginRegistActivity lr = start(LoginRegistActivity.class, new Intent());
        click(lr, R.id.bt_recovpass);
        PasswdRecoveryActivity r = start(PasswdRecoveryActivity.class, next(PasswdRecoveryActivity.class));
        click(r, R.id.bt_confirm);
        assertTrue(marked(r.findViewById(R.id.et_email)));
        field(r, R.id.et_email, " rec@x.pt ");
        serverDown();
        click(r, R.id.bt_confirm);
        waitShown(r, R.string.generic_network_error);
        // The server is back but no such account exists yet, so the reply is invalid e-mail.
        server();
        click(r, R.id.bt_confirm);
        waitShown(r, R.string.recovpasswed_invalidemail);
        account("rec@x.pt", "antiga");
        click(r, R.id.bt_confirm);
        Intent i = next(PasswdRecoveryConfirmConfirmActivity.class);
        assertEquals("rec@x.pt", i.getStringExtra(PasswdRecoveryConfirmConfirmActivity.EXTRA_EMAIL));
        assertTrue(r.isFinishing());
        PasswdRecoveryConfirmConfirmActivity c = start(PasswdRecoveryConfirmConfirmActivity.class, i);
        // Checks run code, new password, confirmation. Each empty one is marked, and a missing
        // confirmation also shows the password error text.
        click(c, R.id.bt_confirm);
        assertTrue(marked(c.findViewById(R.id.et_code)));
        String code = server().lastMailedCode("rec@x.pt");
        EditText et_code = field(c, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(c, R.id.bt_confirm);
        assertTrue(marked(c.findViewById(R.id.et_newpwd)));
        field(c, R.id.et_newpwd, "nova");
        click(c, R.id.bt_confirm);
        assertTrue(marked(c.findViewById(R.id.et_newpwdconfirm)));
        assertEquals(View.VISIBLE, c.findViewById(R.id.tv_pwderror).getVisibility());
        field(c, R.id.et_newpwdconfirm, "nova");
        click(c, R.id.bt_confirm);
        // All fields are filled but the code is wrong, so the server refuses and the password
        // stays unchanged.
        waitShown(c, R.string.recovpasswed_invalidconfirmcode);
        assertFalse(canLogin("rec@x.pt", "nova"));
        et_code.setText(code);
        click(c, R.id.bt_confirm);
        waitShown(c, R.string.recovpasswed_success);
        assertTrue(c.isFinishing());
        assertTrue(canLogin("rec@x.pt", "nova"));
    }

    /** Password change from the profile screen → success screen; each check, wrong current password, server down. */
    @Test
    public void passwordChange() throws Exception {
        login("pwd@x.pt");
        ProfileEditActivity p = start(ProfileEditActivity.class, new Intent());
        click(p, R.id.bt_editpwd);
        Intent i = next(PasswdEditActivity.class);
        PasswdEditActivity e = start(PasswdEditActivity.class, i);
        // An empty current password is marked. A wrong one passes the local checks and is only
        // refused by the server below.
        click(e, R.id.bt_ok);
        assertTrue(marked(e.findViewById(R.id.et_curpass)));
        field(e, R.id.et_curpass, "errada");
        click(e, R.id.bt_ok);
        assertTrue(marked(e.findViewById(R.id.et_newpwd)));
        field(e, R.id.et_newpwd, "nova");
        click(e, R.id.bt_ok);
        assertTrue(marked(e.findViewById(R.id.et_newpwdconfirm)));
        assertEquals(View.VISIBLE, e.findViewById(R.id.tv_pwderror).getVisibility());
        field(e, R.id.et_newpwdconfirm, "nova");
        click(e, R.id.bt_ok);
        waitShown(e, R.string.login_invalid_credentils);
        field(e, R.id.et_curpass, "segredo");
        click(e, R.id.bt_ok);
        // The right current password opens the success screen, finishes the editor, and makes the
        // new password work.
        PasswdEditSuccessActivity s = start(PasswdEditSuccessActivity.class, next(PasswdEditSuccessActivity.class));
        assertTrue(e.isFinishing());
        assertTrue(canLogin("pwd@x.pt", "nova"));
        click(s, R.id.bt_ok);
        assertTrue(s.isFinishing());
        serverDown();
        // The same intent starts a new editor with the server down. Saving fails with the network
        // error and the editor stays open.
        PasswdEditActivity down = start(PasswdEditActivity.class, i);
        field(down, R.id.et_curpass, "nova");
        field(down, R.id.et_newpwd, "n");
        field(down, R.id.et_newpwdconfirm, "n");
        click(down, R.id.bt_ok);
        waitShown(down, R.string.generic_network_error);
        assertFalse(down.isFinishing());
    }
}
