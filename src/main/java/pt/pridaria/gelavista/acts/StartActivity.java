/*
 * Splash screen that waits 500 ms and then picks a route. A user with no session token who has not
 * chosen to skip login goes to the login start screen; everyone else gets a full sync before the
 * main screen opens. The sync result only decides whether the stored sync dates move. MainActivity
 * opens on success and on failure alike.
 */
package pt.pridaria.gelavista.acts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.GAAppUtils;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.GelAvistaData;

public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        new Handler().postDelayed(() -> {

            // Both conditions must hold to force login. Choosing to continue without an account
            // sets the ignore flag, so those users go straight to the sync even with a null token.
            if (!GAAppUtils.isIgnoreingLogin(getApplicationContext()) && GASession.getSession(getApplicationContext()).getToken() == null) {
                startActivity(new Intent(getApplicationContext(), StartLoginActivity.class));
                finish();
            } else {
                //tantar syncronizar tudo
                syncdataandgo();
            }
        }, 500);
    }

    private void syncdataandgo() {
        GelAvistaAPI gelapi = new GelAvistaAPI(new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                //actualizar as datas
                if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {

                    Calendar to = Calendar.getInstance();
                    Calendar from = Calendar.getInstance();//ATENçao a data tem de ser coerente se nao n re actualiza nunca
                    // The stored window ends now and starts seven days back; for example, a sync
                    // finishing on the 10th records the 3rd through the 10th.
                    from.add(Calendar.DAY_OF_MONTH, -7);
                    GelAvistaData.updateSyncDates(getApplicationContext(), from.getTimeInMillis(), to.getTimeInMillis());//update

                }
                //de uma forma ou de outra avançar..
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                // Finishing removes the splash from the back stack, so Back from the main screen
                // does not return here.
                finish();
            }

            @Override
            public void updateMessage(String msg) {

            }
        }, getApplicationContext());
        gelapi.executeAsync(GelAvistaAPI.ACTION_SYNC);
    }
}
