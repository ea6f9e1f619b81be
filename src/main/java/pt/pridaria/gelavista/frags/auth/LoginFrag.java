/*
 * Login form. It checks that the email and password are non-empty after trimming and posts them as
 * JSON to the login endpoint. On success it stores the returned token and name, together with the
 * typed email, in the session. It then calls syncdataandgo(true), which ends in onSessionCreated.
 * Failures call onError and show a message anchored on the email field.
 */
package pt.pridaria.gelavista.frags.auth;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.acts.auth.PasswdRecoveryActivity;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.UIUtils;

public class LoginFrag extends GenericLoginRegistFrag {
    @Override
    protected View createView(@NonNull LayoutInflater inflater, ViewGroup container) {

        View root = inflater.inflate(R.layout.fragment_auth_login,container,false);
        EditText et_email = root.findViewById(R.id.et_email);
        EditText et_pwd = root.findViewById(R.id.et_pwd);

        // All listeners, including sign-in, are attached only when a context exists, and that
        // context is captured for the callbacks.
        Context context = getContext();
        if(context != null) {
            root.findViewById(R.id.bt_recovpass).setOnClickListener(v->{
                startActivity(new Intent(context, PasswdRecoveryActivity.class));
            });

            et_email.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any edit restores the normal background, undoing the red error marking
                    // applied on sign-in.
                    et_email.setBackgroundResource(R.drawable.shape_inputmain_back);
                }
            });

            et_pwd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    et_pwd.setBackgroundResource(R.drawable.shape_inputmain_back);
                }
            });

            root.findViewById(R.id.bt_singin).setOnClickListener(v->{
                // Trimmed input is used, so "   " counts as empty.
                String finalemail=et_email.getText().toString().trim();
                // Validation stops at the first empty field: with both fields empty, only the
                // email is marked.
                if(finalemail.equals("")){
                    et_email.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                    return;
                }

                if(et_pwd.getText().toString().trim().equals("")){
                    et_pwd.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                    return;
                }

                try {
                    JSONObject data = new JSONObject();
                    // Keys "e" and "p"; the password is trimmed too, so any leading or trailing
                    // spaces are never sent.
                    data.put("e",finalemail);
                    data.put("p",et_pwd.getText().toString().trim());
                    _onEventListner.onLoadingBegin();
                    new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                        @Override
                        public void updateMessage(String s) {

                        }

                        @Override
                        public void onFinishedTask(GGAsyncTaskResult result) {
                            try {
                                // Three outcomes: no connection shows the network error, SUCCESS
                                // stores the session, and any other status is treated as invalid
                                // credentials.
                                if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION) {
                                    _onEventListner.onError();
                                    UIUtils.showError(context, et_email, R.string.generic_network_error);
                                } else if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {
                                    JSONObject res_data = (JSONObject) result.getData();
                                    // The response must be a JSONObject with "t" and "n". A
                                    // missing key throws JSONException, which is only logged, so
                                    // no listener callback follows.
                                    GASession.setSession(context, res_data.getString("t"), res_data.getString("n"), finalemail);
                                    // true makes the sync end with onSessionCreated rather than
                                    // onRegistConfirmed.
                                    syncdataandgo(true);
                                } else {
                                    _onEventListner.onError();
                                    UIUtils.showError(context, et_email, R.string.login_invalid_credentils);
                                }
                            }catch (JSONException e){
                                GGLogger.log_exception(getClass(),e);
                            }
                        }
                    },getActivity()).executeAsync(GelAvistaAPI.ACTION_POSTJSON,"/apiv2/usr/login/",data.toString(),GelAvistaAPI.RETURN_JSONOBJECT);

                }catch (JSONException e){
                    GGLogger.log_exception(getClass(),e);
                }
            });
        }
        return root;
    }
}
