/*
 * Completion screen whose continue button only reports onSessionCreated to the listener; it sends
 * no request.
 */
package pt.pridaria.gelavista.frags.auth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import pt.pridaria.gelavista.R;

public class RegistCompleteFrag extends GenericLoginRegistFrag {
    @Override
    protected View createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_auth_registcompleted,container,false);
        root.findViewById(R.id.bt_continue).setOnClickListener(v->{
            _onEventListner.onSessionCreated();
        });
        return root;
    }
}
