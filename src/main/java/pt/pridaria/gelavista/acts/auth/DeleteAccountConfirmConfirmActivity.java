/*
 * Second step of account deletion. It takes the email from the intent, lets the user type the
 * received code, and posts both to the server. On success the local session is cleared and a green
 * confirmation message is shown; only when that message is dismissed does the activity set
 * RESULT_OK and finish. A network failure and any other rejection show as errors on the code
 * field, and the user can retry.
 */
package pt.pridaria.gelavista.acts.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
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
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.UIUtils;

public class DeleteAccountConfirmConfirmActivity extends AppCompatActivity {

    /**
     * Intent key for the email entered on the previous screen; it is sent unchanged along with the
     * code.
     */
    public static final String EXTRA_EMAIL = "extemail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_delaccountconfirm);

        ActionBar actBar = getSupportActionBar();
        if (actBar != null)
            actBar.setDisplayHomeAsUpEnabled(true);
        //get mail to confirm
        String email = getIntent().getStringExtra(EXTRA_EMAIL);

        EditText et_code = findViewById(R.id.et_code);
        LinearLayout ll_loading = findViewById(R.id.ll_loading);
        ll_loading.setVisibility(View.GONE);

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Editing the code removes the error style left by a blank submit.
                et_code.setBackgroundResource(R.drawable.shape_inputmain_back);

            }
        });

        findViewById(R.id.bt_confirm).setOnClickListener(view -> {
            // Whitespace-only input counts as blank, so it is flagged without sending a request.
            if (et_code.getText().toString().trim().equals("")) {//if invalid
                et_code.setBackgroundResource(R.drawable.shape_inputmain_back_error);
            } else {

                //send code to confirm the account removal
                GelAvistaAPI gelapi = new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                    @Override
                    public void onFinishedTask(GGAsyncTaskResult result) {
                        // Hidden first, so each outcome, including errors, leaves the form usable.
                        ll_loading.setVisibility(View.GONE);

                        if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION) {
                            UIUtils.showError(getApplicationContext(), et_code, R.string.generic_network_error);
                        } else if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {

                            //clear local session
                            GASession.clearSession(getApplicationContext());
                            Snackbar messSnack = Snackbar.make(et_code, R.string.remove_account_success, Snackbar.LENGTH_SHORT);
                            messSnack.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.snackbar_color_green));
                            // Setting the result and finishing wait until the message is
                            // dismissed, whether by timeout, swipe or another Snackbar, so the
                            // user sees it before the screen closes.
                            messSnack.addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            });
                            messSnack.show();


                        } else {//invalid code
                            UIUtils.showError(getApplicationContext(), et_code, R.string.recovpasswed_invalidconfirmcode);
                        }
                    }

                    @Override
                    public void updateMessage(String msg) {

                    }
                }, getApplicationContext());
                JSONObject params = new JSONObject();
                try {
                    params.put("e", email);
                    // The code is trimmed here, as in the blank check, giving a body of the form
                    // {"e":"<email>","c":"<code>"}.
                    params.put("c", et_code.getText().toString().trim());
                } catch (JSONException e) {
                    GGLogger.log_exception(this.getClass(), e);
                    // Returning skips the overlay and the request.
                    return;
                }

                ll_loading.setVisibility(View.VISIBLE);

                gelapi.executeAsync(GelAvistaAPI.ACTION_POSTJSON, "/apiv2/usr/confirmaccountdel/", params.toString());

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
