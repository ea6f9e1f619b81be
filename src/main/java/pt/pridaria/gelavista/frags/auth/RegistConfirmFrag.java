/*
 * Registration confirmation screen. setEmail supplies the address, and the button posts it with
 * the typed code to the confirm endpoint. On success it stores the returned token and name in the
 * session, then calls syncdataandgo(false), which ends in onRegistConfirmed. Failures call onError
 * and show either a network message or an invalid-code message.
 */
package pt.pridaria.gelavista.frags.auth;

import android.content.Context;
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
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.UIUtils;

public class RegistConfirmFrag extends GenericLoginRegistFrag{

    /**
     * Null until setEmail is called; org.json's put drops a null value, so the request would then
     * carry no "e" key.
     */
    private String email;


    /**
     * Returns this so it can be chained right after construction.
     */
    public RegistConfirmFrag setEmail(@NonNull String email){
        this.email=email;
        return this;
    }

    @Override
    protected View createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_auth_registconfirm,container,false);
        EditText et_code = root.findViewById(R.id.et_code);

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Editing the code clears its error background.
                et_code.setBackgroundResource(R.drawable.shape_inputmain_back);
            }
        });

        Context context = getContext();
        if(context != null) {
            root.findViewById(R.id.bt_confirm).setOnClickListener(v -> {

                // The emptiness check is untrimmed while the sent value is trimmed: " " passes the
                // check and sends an empty code.
                if(et_code.getText().toString().equals("")){
                    et_code.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                }else{
                    // Loading begins before the JSON is built, so a JSONException here is only
                    // logged and no onError follows.
                    _onEventListner.onLoadingBegin();
                    try {
                        JSONObject data = new JSONObject();
                        data.put("e",email);
                        data.put("c",et_code.getText().toString().trim());

                        new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                            @Override
                            public void onFinishedTask(GGAsyncTaskResult result) {
                                try {
                                    if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {
                                        JSONObject res_data = (JSONObject) result.getData();
                                        // The session uses the email given through setEmail, not
                                        // one returned by the server.
                                        GASession.setSession(context, res_data.getString("t"),res_data.getString("n"), email);
                                        syncdataandgo(false);
                                    } else {
                                        // onError always precedes the message. No connection shows
                                        // the network error, and every other non-success status
                                        // shows the invalid-code text.
                                        _onEventListner.onError();
                                        if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)) {
                                            UIUtils.showError(context, et_code, R.string.generic_network_error);
                                        } else {
                                            UIUtils.showError(context, et_code, R.string.recovpasswed_invalidconfirmcode);
                                        }
                                    }
                                }catch (JSONException e){
                                    GGLogger.log_exception(getClass(),e);
                                }
                            }
                            @Override
                            public void updateMessage(String s) {
                            }
                        },context).executeAsync(GelAvistaAPI.ACTION_POSTJSON,"/apiv2/usr/confirmregist/",data.toString(),GelAvistaAPI.RETURN_JSONOBJECT);

                    }catch (JSONException e){
                        GGLogger.log_exception(getClass(),e);
                    }
                }
            });
        }
        return root;
    }
}
