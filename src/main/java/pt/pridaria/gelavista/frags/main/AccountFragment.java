/*
 * Shows the signed-in user's name, email and avatar, fetched from the server, and offers buttons
 * for sighting history, profile editing, account deletion and logout. buildUI binds the views and
 * listeners and then calls loaddata, which pull-to-refresh also calls. loaddata posts to the
 * profile endpoint and fills the views only on a parsed success. A network error only shows a
 * message, while any other outcome clears the stored session and calls the inherited reload().
 * Logout posts to the logout endpoint and then clears the session, opens StartActivity and
 * finishes the host activity.
 */
package pt.pridaria.gelavista.frags.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.acts.StartActivity;
import pt.pridaria.gelavista.acts.auth.AvistHistoryActivity;
import pt.pridaria.gelavista.acts.auth.DeleteAccountActivity;
import pt.pridaria.gelavista.acts.auth.ProfileEditActivity;
import pt.pridaria.gelavista.frags.auth.GenericCheckSessionFrag;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.UIUtils;

public class AccountFragment extends GenericCheckSessionFrag
{

    private SwipeRefreshLayout srl_refresh;
    private TextView tv_name;
    private TextView tv_email;
    private ImageView iv_avatar;

    @Override
    public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
    {
        return getRootView(R.layout.fragment_main_account,inflater,container);
    }

    @Override
    protected void buildUI()
    {
        srl_refresh = childView.findViewById(R.id.srl_refresh);
        // Refresh reuses loaddata, whose callback stops the spinner on every outcome.
        srl_refresh.setOnRefreshListener( this::loaddata);
        tv_name = childView.findViewById(R.id.tv_name);
        tv_email = childView.findViewById(R.id.tv_email);
        iv_avatar = childView.findViewById(R.id.iv_pic);
        final FragmentActivity a = getActivity();
        // The four buttons are wired only while an activity is attached, and each lambda keeps
        // that activity for its later clicks.
        if (a!=null) {
            childView.findViewById(R.id.bt_avisthist).setOnClickListener( v -> startActivity(new Intent(a, AvistHistoryActivity.class)) );
            childView.findViewById(R.id.bt_edit).setOnClickListener( v -> startActivity(new Intent(a,ProfileEditActivity.class)) );
            childView.findViewById(R.id.bt_deleteaccount).setOnClickListener( v -> startActivity(new Intent(a,DeleteAccountActivity.class)) );
            childView.findViewById(R.id.bt_logout).setOnClickListener( v ->{
                new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                    @Override
                    public void onFinishedTask(GGAsyncTaskResult result) {
                        // The result status is never checked, so the local session is cleared and
                        // the user returned to StartActivity even when the logout request fails.
                        GASession.clearSession(a);
                        startActivity(new Intent(a, StartActivity.class));
                        a.finish();
                    }

                    @Override
                    public void updateMessage(String msg) {

                    }
                },getActivity()).executeAsync(GelAvistaAPI.ACTION_POSTJSON,"/apiv2/ausr/logout/","",GelAvistaAPI.RETURN_JSONOBJECT);
            });
        }
        // The profile is fetched again every time buildUI runs.
        loaddata();
    }

    private void loaddata(){

        new GelAvistaAPI(new GGAsyncTaskListener_v2() {
            @Override
            public void updateMessage(String msg) {
            }

            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                // The spinner is stopped before branching, so it ends whichever path is taken.
                srl_refresh.setRefreshing(false);
                // A lost connection keeps the session, so an offline user is not signed out.
                if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)) {
                    UIUtils.showError(getContext(), tv_name, R.string.generic_network_error);
                    return;
                } else if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                    JSONObject json = (JSONObject) result.getData();
                    try {
                        // getString throws if "fn", "ln" or "e" is missing; the catch only logs,
                        // so control falls through to clearing the session.
                        tv_name.setText(json.getString("fn")+" "+json.getString("ln"));
                        tv_email.setText(json.getString("e"));
                        // The avatar loads only when "a" exists and is not null; the memory
                        // policies make Picasso skip its memory cache, so a changed picture is
                        // fetched again.
                        if (!json.isNull("a"))
                            Picasso.get().load(GelAvistaAPI.getPicURL(json.getString("a"))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(iv_avatar);
                        // Returning here is the only way to skip the session clearing below.
                        return;
                    }
                    catch (JSONException ex){
                        GGLogger.log_exception(getClass(), ex);
                    }
                }
                // Reached on any status other than SUCCESS or no connection, or after a JSON parse
                // failure.
                FragmentActivity a = getActivity();
                if (a!=null)
                    GASession.clearSession(a);
                reload();


            }
        }, getActivity()).executeAsync(GelAvistaAPI.ACTION_POSTJSON, "/apiv2/ausr/profile/","",GelAvistaAPI.RETURN_JSONOBJECT);

    }
}
