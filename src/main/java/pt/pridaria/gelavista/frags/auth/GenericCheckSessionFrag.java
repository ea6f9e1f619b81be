/*
 * Wraps a subclass layout in a shared container that also holds a "must log in" panel with login
 * and register buttons. On every resume it reads the stored session token. With no token it shows
 * the panel. With a token it hides the panel and calls buildUI. A subclass must call getRootView
 * from onCreateView, because reload dereferences rl_mustlogin, which only getRootView assigns.
 */
package pt.pridaria.gelavista.frags.auth;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.acts.auth.LoginRegistActivity;
import pt.pridaria.gelavista.utils.GASession;

public abstract class GenericCheckSessionFrag extends Fragment {

    protected View childView;
    private RelativeLayout rl_mustlogin;

    public View getRootView(@LayoutRes int child_layout_id,@NonNull LayoutInflater inflater, ViewGroup container){
        View root_consensus = inflater.inflate(R.layout.activity_checksession,container,false);
        // Because attachToRoot is true, inflate returns the content_frame container rather than
        // the child layout's own root, so childView is that container.
        childView=inflater.inflate(child_layout_id, (ViewGroup) root_consensus.findViewById(R.id.content_frame),true);
        rl_mustlogin=root_consensus.findViewById(R.id.rl_mustlogin);
        Context context = getContext();
        // The buttons are wired only when a context is available; otherwise they do nothing.
        if(context != null) {
            root_consensus.findViewById(R.id.bt_login).setOnClickListener(v->{
                startActivity(new Intent(context,LoginRegistActivity.class).putExtra(LoginRegistActivity.EXTRA_CONTENT_ID,LoginRegistActivity.CONTENT_ID_LOGIN));
            });
            root_consensus.findViewById(R.id.bt_regist).setOnClickListener(v->{
                startActivity(new Intent(context,LoginRegistActivity.class).putExtra(LoginRegistActivity.EXTRA_CONTENT_ID,LoginRegistActivity.CONTENT_ID_REGIST));
            });
        }
        return root_consensus;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Rechecking on every resume means that returning from the login or register activity
        // refreshes the screen.
        reload();
    }

    protected void reload(){
        Context context= getContext();
        if(context!=null) {
            if (GASession.getSession(context).getToken() == null) {
                rl_mustlogin.setVisibility(View.VISIBLE);
            } else {
                rl_mustlogin.setVisibility(View.GONE);
                // buildUI runs on each resume that finds a token, so subclasses must tolerate
                // being called repeatedly.
                buildUI();
            }
        }
    }

    protected abstract void buildUI();
}
