/*
 * Shows a scrollable list of library names, each with its licence under it, built only from views
 * created in code. The action bar's up arrow is enabled and acts like back.
 */
package pt.cytafen.core.ggutils;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the open-source libraries shipped with the app and their licences; the UI is built in
 * code, so it needs no resources.
 */
public class GGOSLicensesActivity extends AppCompatActivity {
    /**
     * Each entry is {name, licence}; onCreate reads indexes 0 and 1, so every row needs both.
     */
    private static final String[][] LIBS = {
            {"AndroidX (Jetpack)", "Apache License 2.0"},
            {"Material Components for Android", "Apache License 2.0"},
            {"Picasso", "Apache License 2.0"},
            {"OkHttp", "Apache License 2.0"},
            {"CircleIndicator", "Apache License 2.0"},
            {"MaterialDateTimePicker", "Apache License 2.0"},
            {"Kotlin Standard Library", "Apache License 2.0"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // 16 dp converted to pixels, e.g. 32 px at density 2.0; the cast truncates. It serves as
        // both the outer padding and the gap under each entry.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        for (String[] lib : LIBS) {
            TextView tv = new TextView(this);
            tv.setText(lib[0] + "\n" + lib[1]);
            // Only bottom padding, so the gap after the last entry adds to the list's own bottom
            // padding.
            tv.setPadding(0, 0, 0, pad);
            list.addView(tv);
        }
        // A ScrollView takes a single direct child, so the rows go in one LinearLayout that
        // scrolls when taller than the screen.
        ScrollView sv = new ScrollView(this);
        sv.addView(list);
        setContentView(sv);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate; returning true marks the event as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
