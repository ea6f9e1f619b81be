/*
 * Base for the login and registration screens. The host registers an OnEventListner through init,
 * and subclasses report loading, success and failure through it. syncdataandgo runs a sync request
 * after a session is stored and turns its outcome into a listener call. The finish flag decides
 * whether success counts as a login or as a confirmed registration.
 */
package pt.pridaria.gelavista.frags.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.UIUtils;

public abstract class GenericLoginRegistFrag extends Fragment {

    public interface OnEventListner{
        void onLoadingBegin();
        void onSessionCreated();
        void onRegistCreated(@NonNull final String email);
        void onRegistConfirmed();
        void onError();
    }

    /**
     * Set only by init; null until then, so any path that calls it before init throws
     * NullPointerException.
     */
    protected GenericLoginRegistFrag.OnEventListner _onEventListner;


    public void init(@NonNull final GenericLoginRegistFrag.OnEventListner onEventListner){
        _onEventListner=onEventListner;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createView(inflater,container);
    }

    protected abstract View createView(@NonNull LayoutInflater inflater, ViewGroup container);

    /**
     * finish=true ends in onSessionCreated (login path) and finish=false ends in onRegistConfirmed
     * (confirmation path). onLoadingBegin fires before the request so the host can show progress.
     */
    protected void syncdataandgo(final boolean finish){
        _onEventListner.onLoadingBegin();
        new GelAvistaAPI(new GGAsyncTaskListener_v2() {
            @Override
            public void updateMessage( String message) {

            }

            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                if(result.getStatus()== GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS){
                    if(finish){
                        _onEventListner.onSessionCreated();
                    }else{
                        _onEventListner.onRegistConfirmed();
                    }
                }
                else{
                    // Any non-SUCCESS status, whatever its cause, gets onError followed by the
                    // generic network error message.
                    _onEventListner.onError();
                    UIUtils.showError(getActivity(),getView(),R.string.generic_network_error);
                }
            }
        },getActivity()).executeAsync(GelAvistaAPI.ACTION_SYNC);
    }
}
