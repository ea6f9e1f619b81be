/*
 * First step of account deletion: the user enters an email, which is posted to the server so that
 * a confirmation code is sent. A blank field only marks the input red, and any edit restores the
 * normal background. On success the screen passes the same email to
 * DeleteAccountConfirmConfirmActivity and closes itself. A missing connection and any other
 * failure show separate errors on the field.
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

import androidx.annotation.NonNull;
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

public class DeleteAccountActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_delaccount);

        ActionBar actBar = getSupportActionBar();
        if (actBar != null)
            actBar.setDisplayHomeAsUpEnabled(true);

        LinearLayout ll_loading = findViewById(R.id.ll_loading);
        // The overlay starts hidden and is shown only while a request is pending.
        ll_loading.setVisibility(View.GONE);

        EditText et_email = findViewById(R.id.et_email);
        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change clears the error style left by a blank submit.
                et_email.setBackgroundResource(R.drawable.shape_inputmain_back);

            }
        });

        findViewById(R.id.bt_confirm).setOnClickListener(view -> {
            // The text is trimmed first, so whitespace-only input counts as blank and no request
            // is sent.
            if (et_email.getText().toString().trim().equals("")) {//if invalid
                et_email.setBackgroundResource(R.drawable.shape_inputmain_back_error);
            } else {

                // The trimmed value is captured once, so the request body and the extra passed to
                // the next screen carry the same email.
                String email = et_email.getText().toString().trim();
                //send confirm code to email
                GelAvistaAPI gelapi = new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                    @Override
                    public void onFinishedTask(GGAsyncTaskResult result) {
                        // Hidden before branching, so every outcome frees the screen for another
                        // try.
                        ll_loading.setVisibility(View.GONE);

                        if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION) {
                            UIUtils.showError(getApplicationContext(), et_email, R.string.generic_network_error);
                        } else if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {
                            //tudo ok avancar para o ecran de cofirmaçao
                            startActivity(new Intent(getApplicationContext(), DeleteAccountConfirmConfirmActivity.class)
                                    .putExtra(DeleteAccountConfirmConfirmActivity.EXTRA_EMAIL, email));
                            finish();
                        } else {//invalid email
                            UIUtils.showError(getApplicationContext(), et_email, R.string.recovpasswed_invalidemail);
                        }
                    }

                    @Override
                    public void updateMessage(String msg) {

                    }
                }, getApplicationContext());
                JSONObject params = new JSONObject();
                try {
                    params.put("e", email);
                } catch (JSONException e) {
                    GGLogger.log_exception(this.getClass(), e);
                    // Returning here skips both the overlay and the request, so nothing is sent
                    // when the body cannot be built.
                    return;
                }

                ll_loading.setVisibility(View.VISIBLE);

                // The body has the form {"e":"<trimmed email>"}.
                gelapi.executeAsync(GelAvistaAPI.ACTION_POSTJSON, "/apiv2/usr/accountdel/", params.toString());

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
