/*
 * Registration form. It checks the name, email, password, password confirmation and terms checkbox
 * in that order, stopping at the first failure. It splits the name into first and last parts and
 * posts these with the email and password to the register endpoint. Any status other than
 * no-connection or ERROR is reported as onRegistCreated(email); no session is stored here. Link
 * taps in the terms text go through TextViewLinkHandler.
 */
package pt.pridaria.gelavista.frags.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.UIUtils;

public class RegistFrag extends GenericLoginRegistFrag {

    @Override
    protected View createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_auth_regist,container,false);

        EditText et_name=root.findViewById(R.id.et_uname);
        EditText et_email = root.findViewById(R.id.et_email);
        EditText et_pwd= root.findViewById(R.id.et_pwd);
        EditText et_pwdconfirm= root.findViewById(R.id.et_pwdconfirm);
        TextView tv_pwderror= root.findViewById(R.id.tv_pwderror);

        CheckBox cb_acceptterms= root.findViewById(R.id.cb_termsandconditions);
        Context context =getContext();

        // All wiring, including the terms text, sits inside this check; without a context the
        // button has no listener.
        if(context!=null) {
            TextView tvTerms = root.findViewById(R.id.tv_aceptterms);
            // The resource string is parsed as HTML so its anchors become URLSpans that the custom
            // movement method can intercept.
            tvTerms.setText(Html.fromHtml(getString(R.string.regist_accpeteconditions_text)));
            tvTerms.setClickable(true);
            tvTerms.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(String URL) {
                    if(URL.equals("#TERMS")){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/politica-de-privacidade/")));
                    }else{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/politica-de-privacidade/")));
                    }
                }
            });


            et_pwdconfirm.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Edits to the confirmation clear both its red background and the mismatch
                    // text.
                    et_pwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back);
                    tv_pwderror.setVisibility(View.GONE);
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
                    // The confirmation background is reset too, because a mismatch marks that
                    // field; the mismatch text stays until the confirmation is edited.
                    et_pwd.setBackgroundResource(R.drawable.shape_inputmain_back);
                    et_pwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back);
                }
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
                    et_email.setBackgroundResource(R.drawable.shape_inputmain_back);

                }
            });
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    et_name.setBackgroundResource(R.drawable.shape_inputmain_back);
                }
            });

            // Each check returns on failure, so only the first problem is marked per tap.
            root.findViewById(R.id.bt_singin).setOnClickListener(v->{

                String name = et_name.getText().toString().trim();
                if(name.equals("")){
                    et_name.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                    return;
                }

                String email = et_email.getText().toString().trim();
                if(email.equals("")){
                    et_email.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                    return;
                }

                if(et_pwd.getText().toString().trim().equals("")){
                    et_pwd.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                    return;
                }


                // Trimmed values are compared: "abc " and "abc" count as matching.
                if(!et_pwd.getText().toString().trim().equals(et_pwdconfirm.getText().toString().trim())){
                    et_pwdconfirm.setBackgroundResource(R.drawable.shape_inputmain_back_error);
                    tv_pwderror.setVisibility(View.VISIBLE);
                    return;
                }

                if(!cb_acceptterms.isChecked()){
                    // The terms error is the last check and anchors its message on the checkbox.
                    UIUtils.showError(context,cb_acceptterms,R.string.regist_must_accept_terms);
                    return;
                }

                // First word is the first name, the rest is the last name
                String[] names=et_name.getText().toString().trim().split(" ",2);
                _onEventListner.onLoadingBegin();

                try {
                    JSONObject data = new JSONObject();
                    // "Ana Maria Silva" gives fn "Ana" and ln "Maria Silva". "Ana" alone gives ln
                    // "". "Ana  Silva" with two spaces splits into "Ana" and " Silva", and the
                    // trim turns that into "Silva".
                    data.put("fn",names[0].trim());
                    data.put("ln",names.length>1?names[1].trim():"");
                    data.put("e",email);
                    // The password is trimmed here as in login, so the same typed value logs in
                    // later.
                    data.put("p",et_pwd.getText().toString().trim());

                    new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                        @Override
                        public void updateMessage(String s) {

                        }

                        @Override
                        public void onFinishedTask(GGAsyncTaskResult result) {
                            // Only no-connection and ERROR count as failures; every other status,
                            // including SUCCESS, is passed on as created with the typed email.
                            if(result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)){
                                _onEventListner.onError();
                                UIUtils.showError(context,cb_acceptterms,R.string.generic_network_error);
                            }else if(result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR)){
                                _onEventListner.onError();
                                UIUtils.showError(context,cb_acceptterms,R.string.regist_error);
                            }else {
                                _onEventListner.onRegistCreated(email);
                            }
                        }
                    },context).executeAsync(GelAvistaAPI.ACTION_POSTJSON,"/apiv2/usr/regist/",data.toString(),GelAvistaAPI.RETURN_JSONOBJECT);


                }catch (JSONException e){
                    GGLogger.log_exception(getClass(),e);
                }



            });
        }

        return root;
    }

    // Forwards taps on URL spans to onLinkClick instead of opening them directly
    private static abstract class TextViewLinkHandler extends LinkMovementMethod {

        /**
         * Receives the raw URL string of the first URLSpan under the tap.
         */
        public abstract void onLinkClick(String URL);

        @Override
        public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
            int action = event.getAction();

            // Only the finger-up event is intercepted; other actions keep LinkMovementMethod's
            // default handling.
            if (action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to layout coordinates. A touch at x=50 with left
                // padding 10 and scrollX 0 gives layout x=40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // The line is chosen from y, then the character offset within that line from x.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Only spans covering that exact offset are found, and the first one is reported.
                URLSpan[] link = text.getSpans(off, off, URLSpan.class);
                if (link.length != 0) {
                    onLinkClick(link[0].getURL());
                }
                // true is returned on every finger-up, even when no link was hit, so the default
                // link-opening behaviour never runs.
                return true;
            }else {
                return super.onTouchEvent(widget, text, event);
            }
        }
    }
}
