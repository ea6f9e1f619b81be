/*
 * Starts password recovery. The user enters an e-mail address, which is sent as a JSON body
 * through GelAvistaAPI to the recovery endpoint. On success the same address is forwarded to
 * PasswdRecoveryConfirmConfirmActivity, which sends it again with the confirmation request, and
 * this screen closes. Otherwise an error is shown on the e-mail field. A loading overlay covers
 * the wait, and the field's background doubles as the error marker that typing clears.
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

public class PasswdRecoveryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_recoverpasswd);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final LinearLayout ll_loading = findViewById(R.id.ll_loading);
        // Hidden until a request starts and hidden again as soon as its result comes back.
        ll_loading.setVisibility(View.GONE);

        // get ui elements
        final EditText et_email = findViewById(R.id.et_email);

        // textchange listeners
        et_email.addTextChangedListener(new TextWatcher() {
            // Editing removes the error drawable that an empty submit sets.
            public void afterTextChanged(Editable s) {
                et_email.setBackgroundResource(R.drawable.shape_inputmain_back);
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // onclick listeners
        findViewById(R.id.bt_confirm).setOnClickListener(v -> {

            // verify fields set
            if(et_email.getText().toString().trim().equals("")){
                // An entry of only spaces trims to empty and is rejected without sending a
                // request.
                et_email.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                return;
            }

            // Captured once as a final local, so the callback forwards exactly the address that
            // was sent, even if the field is edited while waiting.
            String email = et_email.getText().toString().trim();

            // call api for reset passwd
            String [] param = new String[3];
            // The array holds the action, the endpoint path and the JSON body, in the order
            // executeAsync receives them.
            param[0] = GelAvistaAPI.ACTION_POSTJSON;
            param[1] = "/apiv2/usr/pwdrecov/";
            try {
                JSONObject jsonParam = new JSONObject();
                    // The body has a single key, e, holding the trimmed address.
                    jsonParam.put("e", email);
                param[2] = jsonParam.toString();
            } catch (JSONException e) {
                // Returns before the overlay is shown, leaving the screen usable.
                GGLogger.log_exception(getClass(), e);
                return;
            }
            ll_loading.setVisibility(View.VISIBLE);
            GelAvistaAPI api = new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                @Override
                public void updateMessage(String message) {}
                @Override
                public void onFinishedTask(GGAsyncTaskResult result) {
                    // Cleared before the status is checked, so the overlay never outlives the
                    // request, whatever the result.
                    ll_loading.setVisibility(View.GONE);

                    if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION){
                        UIUtils.showError(getApplicationContext(), et_email, R.string.generic_network_error);
                        return;
                    }
                    // Any status other than SUCCESS and no-connection is shown as an invalid
                    // e-mail message.
                    if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS){
                        // goto to next layout
                        startActivity(new Intent(getApplicationContext(), PasswdRecoveryConfirmConfirmActivity.class)
                                        .putExtra(PasswdRecoveryConfirmConfirmActivity.EXTRA_EMAIL, email));
                        // The confirm screen reads the address from EXTRA_EMAIL. Finishing here
                        // means pressing back there skips this form.
                        finish();
                    } else {
                        // show error
                        UIUtils.showError(getApplicationContext(), et_email, R.string.recovpasswed_invalidemail);
                    }
                }
            }, getApplicationContext());
            // Starts the request and returns; the result comes back only through onFinishedTask.
            api.executeAsync(param);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves like back and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
