/*
 * Entry screen offering login, registration or use without an account. Login and registration open
 * LoginRegistActivity on the matching tab and wait for its result; only RESULT_OK leads to
 * MainActivity, and any other result leaves this screen up. Continuing without an account stores
 * that choice and restarts at StartActivity, which then skips the login check and syncs.
 */
package pt.pridaria.gelavista.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.acts.auth.LoginRegistActivity;
import pt.pridaria.gelavista.utils.GAAppUtils;

public class StartLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startlogin);

        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started; both buttons share this launcher.
        ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        //go home
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }
                });


        findViewById(R.id.bt_login).setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), LoginRegistActivity.class);
            intent.putExtra(LoginRegistActivity.EXTRA_CONTENT_ID, LoginRegistActivity.CONTENT_ID_LOGIN);
            resultLauncher.launch(intent);
        });
        findViewById(R.id.bt_regist).setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), LoginRegistActivity.class);
            intent.putExtra(LoginRegistActivity.EXTRA_CONTENT_ID, LoginRegistActivity.CONTENT_ID_REGIST);
            resultLauncher.launch(intent);
        });
        // Goes through StartActivity rather than straight to MainActivity, so the initial sync
        // still runs.
        findViewById(R.id.bt_continue).setOnClickListener(view -> {
            GAAppUtils.setIgnoreLogin(getApplicationContext());

            //go home
            startActivity(new Intent(getApplicationContext(), StartActivity.class));
            finish();
        });
    }

}
