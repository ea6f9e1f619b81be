/*
 * Completes password recovery. It takes the e-mail address passed in by PasswdRecoveryActivity,
 * asks for the received code and a new password typed twice, and sends all of them as JSON through
 * GelAvistaAPI. The confirm handler marks the first bad field with an error drawable, and text
 * watchers restore the normal drawable as the user edits. On success a green snackbar appears and
 * the activity finishes once it is dismissed. A network failure or a rejected code leaves the form
 * open for another try.
 */
package pt.pridaria.gelavista.acts.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.UIUtils;

public class PasswdRecoveryConfirmConfirmActivity extends AppCompatActivity {


    /**
     * Intent key under which PasswdRecoveryActivity passes the address. The value is sent back in
     * the request rather than typed again here.
     */
    public static final String EXTRA_EMAIL = "extemail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_recoverpasswd_confirm);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Read once at creation and reused by every submit; nothing on this screen changes it.
        final String extra_email = getIntent().getStringExtra(EXTRA_EMAIL);

        // ui elements
        final EditText et_code = findViewById(R.id.et_code);
        final EditText et_newpwd = findViewById(R.id.et_newpwd);
        final EditText et_newpwdconfirm = findViewById(R.id.et_newpwdconfirm);
        final TextView tv_pwderror = findViewById(R.id.tv_pwderror);

        final LinearLayout ll_loading = findViewById(R.id.ll_loading);
        // Visible only between sending a request and receiving its result.
        ll_loading.setVisibility(View.GONE);

        // textchange listeners
        et_code.addTextChangedListener(new TextWatcher() {
            // Clears the error drawable set when the code was submitted empty.
            public void afterTextChanged(Editable s) {
                et_code.setBackgroundResource(R.drawable.shape_inputmain_back);
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });
        et_newpwd.addTextChangedListener(new TextWatcher() {
            // An empty value flags this field and a mismatch flags the confirmation field, so
            // editing here resets both.
            public void afterTextChanged(Editable s) {
                et_newpwd.setBackgroundResource(R.drawable.shape_inputmain_back);
                et_newpwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back);
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });
        et_newpwdconfirm.addTextChangedListener(new TextWatcher() {
            // Also hides the mismatch text shown by the confirm handler.
            public void afterTextChanged(Editable s) {
                et_newpwd.setBackgroundResource(R.drawable.shape_inputmain_back);
                et_newpwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back);
                tv_pwderror.setVisibility(View.GONE);
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });

        findViewById(R.id.bt_confirm).setOnClickListener(v -> {

            // Checks run in the order code, new password, match. The first failure flags its field
            // and returns, so one tap flags at most one field. Trimming means a field of only
            // spaces counts as empty.
            if(et_code.getText().toString().trim().equals("")){
                et_code.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                return;
            }
            if(et_newpwd.getText().toString().trim().equals("")){
                et_newpwd.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                return;
            }

            // verify both passwd confirm
            if ( !et_newpwd.getText().toString().trim().equals(et_newpwdconfirm.getText().toString().trim()) ){
                // With "pw1" and " pw1" the trimmed values are equal, so no error is shown and
                // "pw1" is what gets sent.
                et_newpwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                tv_pwderror.setVisibility(View.VISIBLE);
                return;
            }

            // api call
            String [] param = new String[3];
            // Action, endpoint path and JSON body, in the order executeAsync is given them.
            param[0] = GelAvistaAPI.ACTION_POSTJSON;
            param[1] = "/apiv2/usr/confirmpwdrecov/";
            
            try {
                JSONObject jsonParam = new JSONObject();
                    // The body pairs the forwarded address under e with the trimmed code under c
                    // and the trimmed new password under np.
                    jsonParam.put("e", extra_email);
                    jsonParam.put("c", et_code.getText().toString().trim());
                    jsonParam.put("np", et_newpwd.getText().toString().trim());           
                param[2] = jsonParam.toString();
            } catch (JSONException e) {
                // Logging and returning here happens before the overlay is shown, so the form
                // stays usable.
                GGLogger.log_exception(getClass(), e);
                return;
            }
            
            // execute async
            ll_loading.setVisibility(View.VISIBLE);
            GelAvistaAPI api = new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                @Override
                public void updateMessage(String message) {}
                @Override
                public void onFinishedTask(GGAsyncTaskResult result) {
                    // Hidden before the status is checked, so every outcome clears it.
                    ll_loading.setVisibility(View.GONE);

                    // No connection shows the generic network message and keeps the entered values
                    // for a retry.
                    if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION){
                        UIUtils.showError(getApplicationContext(), et_code, R.string.generic_network_error);
                        return;
                    }
                    // Any status other than SUCCESS and no-connection is reported as an invalid
                    // confirmation code on the code field.
                    if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS){
                        // The snackbar is anchored to the code field, lasts LENGTH_SHORT and is
                        // recoloured green to mark success.
                        final Snackbar snack = Snackbar.make(et_code, R.string.recovpasswed_success, Snackbar.LENGTH_SHORT);
                        snack.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.snackbar_color_green));
                        snack.addCallback(new Snackbar.Callback(){
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                // Finishing in onDismissed keeps the screen up until the success
                                // message leaves, whether it times out or is swiped away.
                                finish();
                            }
                        });
                        snack.show();
                    } else {
                        // show error
                        UIUtils.showError(getApplicationContext(), et_code, R.string.recovpasswed_invalidconfirmcode);
                    }
                }
            }, getApplicationContext());
            // Starts the request and returns; the result arrives through onFinishedTask.
            api.executeAsync(param);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts as back and consumes the event; other items go to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
