/*
 * Hosts the login and registration flow as fragments swapped in one content area. update_content
 * records the current step and email, builds the fragment for that step, sets which tab button is
 * enabled and replaces the content. The fragments report back through the OnEventListner
 * callbacks, which move registration on to confirmation and completion, or end the activity with
 * RESULT_OK once a session exists. The step and email are saved with the instance state, so
 * recreation restores the same step.
 */
package pt.pridaria.gelavista.acts.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.frags.auth.GenericLoginRegistFrag;
import pt.pridaria.gelavista.frags.auth.LoginFrag;
import pt.pridaria.gelavista.frags.auth.RegistCompleteFrag;
import pt.pridaria.gelavista.frags.auth.RegistConfirmFrag;
import pt.pridaria.gelavista.frags.auth.RegistFrag;

public class LoginRegistActivity extends AppCompatActivity implements GenericLoginRegistFrag.OnEventListner {

    public static final String EXTRA_CONTENT_ID = "cid";

    public static final int CONTENT_ID_LOGIN = 1;
    public static final int CONTENT_ID_REGIST = 2;
    /**
     * Confirm and complete steps are private; they are reached only through fragment callbacks
     * (or a recreation on them), never from the intent extra.
     */
    private static final int CONTENT_ID_REGISTCONFIRM = 3;
    private static final int CONTENT_ID_REGISTCOMPLETE = 4;

    /**
     * Loading overlay shown by onLoadingBegin and hidden by each callback that keeps the activity
     * open.
     */
    private LinearLayout ll_loading;
    private Button bt_login, bt_regist;
    /**
     * The step now shown and the email it was built with; both are written only by update_content
     * and saved in onSaveInstanceState.
     */
    private int _contentid;
    private String _email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_loginregist);

        ll_loading = findViewById(R.id.ll_loading);
        ll_loading.setVisibility(View.GONE);

        bt_login = findViewById(R.id.bt_login);
        bt_regist = findViewById(R.id.bt_regist);

        bt_login.setOnClickListener(view -> update_content(CONTENT_ID_LOGIN, null));
        bt_regist.setOnClickListener(view -> update_content(CONTENT_ID_REGIST, null));

        // A missing extra opens login; an unknown id leaves the content area empty. A recreated
        // activity shows again the step it was on, with its email.
        if (savedInstanceState != null)
            update_content(savedInstanceState.getInt(EXTRA_CONTENT_ID), savedInstanceState.getString("email"));
        else
            update_content(getIntent().getIntExtra(EXTRA_CONTENT_ID, CONTENT_ID_LOGIN), null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the intent extra; onCreate reads it back from the bundle on
        // recreation.
        outState.putInt(EXTRA_CONTENT_ID, _contentid);
        outState.putString("email", _email);
    }


    private void update_content(int contentid, String email) {
        _contentid = contentid;
        _email = email;
        GenericLoginRegistFrag genericfrag;
        // The button for the current tab is disabled so it cannot reload itself. The confirm and
        // complete steps count as registration, so only the login button stays enabled there.
        switch (contentid) {
            case CONTENT_ID_LOGIN:
                genericfrag = new LoginFrag();
                bt_login.setEnabled(false);
                bt_regist.setEnabled(true);
                break;
            case CONTENT_ID_REGIST:
                genericfrag = new RegistFrag();
                bt_login.setEnabled(true);
                bt_regist.setEnabled(false);
                break;
            case CONTENT_ID_REGISTCONFIRM:
                // The email comes from onRegistCreated or from the saved state; the other paths
                // here pass null.
                genericfrag = new RegistConfirmFrag().setEmail(email);//get mail sended
                bt_login.setEnabled(true);
                bt_regist.setEnabled(false);
                break;
            case CONTENT_ID_REGISTCOMPLETE:
                genericfrag = new RegistCompleteFrag();
                bt_login.setEnabled(true);
                bt_regist.setEnabled(false);
                break;
            default:
                genericfrag = null;
        }
        // An unknown id still updates _contentid, but the current fragment and button states stay
        // as they were.
        if (genericfrag != null) {
            // The fragment receives this activity through init before it is committed.
            genericfrag.init(this);
            FragmentTransaction fragTransac = getSupportFragmentManager().beginTransaction();
            fragTransac.replace(R.id.fl_content, genericfrag);
            fragTransac.commit();
        }
    }


    @Override
    public void onLoadingBegin() {
        ll_loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSessionCreated() {
        // StartLoginActivity's launcher receives RESULT_OK and opens the main screen.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onRegistCreated(String email) {
        ll_loading.setVisibility(View.GONE);
        // Registration moves to code entry with the email the code was sent to; the overlay is
        // hidden first because the activity stays open.
        update_content(CONTENT_ID_REGISTCONFIRM, email);
    }

    @Override
    public void onRegistConfirmed() {
        ll_loading.setVisibility(View.GONE);
        update_content(CONTENT_ID_REGISTCOMPLETE, null);
    }

    @Override
    public void onError() {
        ll_loading.setVisibility(View.GONE);
    }

}
