package pt.pridaria.gelavista.acts.auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pt.pridaria.gelavista.R;

/**
 * Tells the user that the password was changed; the button closes the screen.
 */
public class PasswdEditSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_passeditsuccess);

        // Nothing is returned to the screen that opened this one.
        findViewById(R.id.bt_ok).setOnClickListener(v -> finish());
    }
}
