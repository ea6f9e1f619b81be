/*
 * Changes the password from a form that asks for the current password and the new one twice.
 * onCreate wires three input fields, a loading overlay and an OK button. The button's handler
 * validates the fields, sends the current and new password as JSON through GelAvistaAPI with
 * ACTION_POSTJSON, and reacts to the result in a listener callback. The field backgrounds act as
 * error markers shared by the handler and the text watchers: validation sets the error drawable
 * and any edit restores the normal one. On success the activity moves to PasswdEditSuccessActivity
 * and closes itself; otherwise it stays open for another try.
 */
package pt.pridaria.gelavista.acts.auth;

import android.content.Intent;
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

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.UIUtils;

public class PasswdEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_passedit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow in the action bar; taps on it arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final EditText et_curpass = findViewById(R.id.et_curpass);
        final EditText et_newpwd = findViewById(R.id.et_newpwd);
        final EditText et_newpwdconfirm = findViewById(R.id.et_newpwdconfirm);
        final TextView tv_pwderror = findViewById(R.id.tv_pwderror);

        final LinearLayout ll_loading = findViewById(R.id.ll_loading);
        // The overlay starts hidden and is shown only between sending a request and getting its
        // result.
        ll_loading.setVisibility(View.GONE);

        // textchange listeners
        et_curpass.addTextChangedListener(new TextWatcher() {
            // Typing here clears the error drawable the OK handler may have set on an empty
            // submit.
            public void afterTextChanged(Editable s) {
                et_curpass.setBackgroundResource(R.drawable.shape_inputmain_back);
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });
        et_newpwd.addTextChangedListener(new TextWatcher() {
            // An empty new password flags this field, while a mismatch flags the confirmation
            // field, so editing either one resets both.
            public void afterTextChanged(Editable s) {
                et_newpwd.setBackgroundResource(R.drawable.shape_inputmain_back);
                et_newpwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back);
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });
        et_newpwdconfirm.addTextChangedListener(new TextWatcher() {
            // Also hides the mismatch text shown by the OK handler.
            public void afterTextChanged(Editable s) {
                et_newpwd.setBackgroundResource(R.drawable.shape_inputmain_back);
                et_newpwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back);
                tv_pwderror.setVisibility(View.GONE);
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // bt_ok clicked
        findViewById(R.id.bt_ok).setOnClickListener(v -> {

            // validate values
            if(et_curpass.getText().toString().trim().equals("")){
                // Values are trimmed before checking, so a field holding only spaces counts as
                // empty. Checks stop at the first failure, so one tap flags at most one field.
                et_curpass.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                return;
            }
            if(et_newpwd.getText().toString().trim().equals("")){
                et_newpwd.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                return;
            }

            // verify both passwd confirm
            if ( !et_newpwd.getText().toString().trim().equals(et_newpwdconfirm.getText().toString().trim()) ){
                // The comparison is on trimmed text, so "abc " and "abc" match, and the trimmed
                // value is what gets sent.
                et_newpwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                tv_pwderror.setVisibility(View.VISIBLE);
                return;
            }

            // api call
            String [] param = new String[3];
            // param holds the action, the endpoint path and the JSON body, in that order, and is
            // handed whole to executeAsync.
            param[0] = GelAvistaAPI.ACTION_POSTJSON;
            param[1] = "/apiv2/ausr/pwdedit/";
            
            try {
                JSONObject jsonParam = new JSONObject();
                    // The body carries the trimmed current password under cp and the trimmed new
                    // password under np. The confirmation value is not sent, since it was already
                    // checked equal.
                    jsonParam.put("cp", et_curpass.getText().toString().trim());
                    jsonParam.put("np", et_newpwd.getText().toString().trim());           
                param[2] = jsonParam.toString();
            } catch (JSONException e) {
                // A JSON error ends the tap before the overlay is shown, so the form stays usable.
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
                    // The overlay is hidden before the status is read, so every outcome clears it.
                    ll_loading.setVisibility(View.GONE);

                    if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION){
                        // A lost connection shows the generic network message and leaves the
                        // entered values in place for a retry.
                        UIUtils.showError(getApplicationContext(), et_curpass, R.string.generic_network_error);
                        return;
                    }
                    // Any status other than SUCCESS and no-connection is reported as invalid
                    // credentials on the current-password field.
                    if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS){
                        // goto to next layout
                        startActivity(new Intent(getApplicationContext(), PasswdEditSuccessActivity.class));
                        // Finishing removes this form from the back stack, so pressing back on the
                        // success screen does not return here.
                        finish();
                    } else {
                        // show error
                        UIUtils.showError(getApplicationContext(), et_curpass, R.string.login_invalid_credentils);
                    }
                }
            }, getApplicationContext());
            // Returns at once; the outcome arrives later through onFinishedTask.
            api.executeAsync(param);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up arrow enabled in onCreate by running back navigation and consuming the
        // event; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
