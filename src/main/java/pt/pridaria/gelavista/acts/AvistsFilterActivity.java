/*
 * Builds three groups of toggles, laid out three per row, from the saved preferences and the local
 * species list. On save it writes back which toggles are unchecked. Zones are stored as two
 * booleans, while count buckets and species are comma-separated lists of hidden ids, with "-1"
 * meaning none are hidden. Leaving by back or the up arrow saves nothing, and the result stays
 * RESULT_CANCELED.
 */
package pt.pridaria.gelavista.acts;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GelAvistaData;
import pt.pridaria.gelavista.utils.UIUtils;

/**
 * Chooses which sightings the map shows, by zone, count bucket and species; a checked toggle is
 * visible. Saving stores the filter read by LocalDB.getAvists and returns RESULT_OK.
 */
public class AvistsFilterActivity extends AppCompatActivity {

    /**
     * Shared by onCreate and addToggle, so it has to be set before the first toggle is added.
     */
    private UIUtils _layoututils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avistsfilter);

        ActionBar actBar = getSupportActionBar();
        if (actBar != null) actBar.setDisplayHomeAsUpEnabled(true);

        _layoututils = new UIUtils(this);
        SharedPreferences prefs = getSharedPreferences(GelAvistaData.PREFS_AVISTSFILTER, MODE_PRIVATE);

        LinearLayout ll_zones = findViewById(R.id.ll_zones);
        // Zones default to visible, so with no saved filter both start checked.
        ToggleButton tb_beach = addToggle(ll_zones, GelAvistaData.ZONE_PRAIA, GelAvistaData.getLabelForZone(this, GelAvistaData.ZONE_PRAIA)
                , false, null, false, prefs.getBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_BEACH, true));
        ToggleButton tb_sea = addToggle(ll_zones, GelAvistaData.ZONE_MAR, GelAvistaData.getLabelForZone(this, GelAvistaData.ZONE_MAR)
                , false, null, false, prefs.getBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_SEA, true));

        LinearLayout ll_navists = findViewById(R.id.ll_navists);
        // With nothing saved, the list is just "-1", the same marker getHiddenIds writes when none
        // are hidden.
        List<String> hidden = Arrays.asList(prefs.getString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLENAVISTS, "-1").split(","));
        for (int n : GelAvistaData.SPECIE_N_AVISTS)
            addToggle(ll_navists, n, GelAvistaData.getLabelForNAvist(n), false, null, false, !hidden.contains("" + n));

        LinearLayout ll_specs = findViewById(R.id.ll_specs);
        // The same variable is reused for the species list, which is read with its own key and the
        // same "-1" default.
        hidden = Arrays.asList(prefs.getString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLESPECS, "-1").split(","));
        LocalDB db = new LocalDB(this);
        // Column 1 is the species id and 2 its label; 6, 9 and 10 are read as in
        // AvistInfoActivity.
        Cursor cursor = db.getSpecsForReport();
        while (cursor.moveToNext()) {
            addToggle(ll_specs, cursor.getLong(1), cursor.getString(2), cursor.getInt(9) == 1
                    , cursor.isNull(6) ? "" : cursor.getString(6), cursor.getInt(10) == 1, !hidden.contains("" + cursor.getLong(1)));
        }
        // Cursor and database are closed before the save button can be clicked; the toggles keep
        // their own checked state.
        cursor.close();
        db.close();

        // Hidden lists are rebuilt from the views at click time, so they reflect every toggle as
        // it is then.
        findViewById(R.id.bt_save).setOnClickListener(v -> {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a reader after RESULT_OK sees the new filter.
            prefs.edit()
                    .putBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_BEACH, tb_beach.isChecked())
                    .putBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_SEA, tb_sea.isChecked())
                    .putString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLENAVISTS, getHiddenIds(ll_navists))
                    .putString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLESPECS, getHiddenIds(ll_specs))
                    .apply();
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * Adds a toggle to the last three-view line of ll, starting a new line when it is full.
     */
    private ToggleButton addToggle(LinearLayout ll, long id, String text, boolean italic, String pic, boolean showPic, boolean checked) {
        // Takes the group's last row. An empty group, or a row already holding three toggles, gets
        // a new row, so 7 toggles give rows of 3, 3 and 1.
        LinearLayout line = ll.getChildCount() == 0 ? null : (LinearLayout) ll.getChildAt(ll.getChildCount() - 1);
        if (line == null || line.getChildCount() == 3) {
            line = _layoututils.buildThreeViewsLine();
            ll.addView(line);
        }
        ToggleButton tb = _layoututils.buildToggleButton(id, text, italic, pic, showPic, checked, line);
        line.addView(tb);
        // Returned so the zone toggles can be read on save; the other toggles are found again
        // through the view tree.
        return tb;
    }

    /**
     * Comma-separated ids of the unchecked toggles in ll, or "-1" when all are checked.
     */
    private String getHiddenIds(LinearLayout ll) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            // Every child of ll is cast to LinearLayout and every grandchild to ToggleButton, so
            // the groups may hold only rows of toggles.
            LinearLayout line = (LinearLayout) ll.getChildAt(i);
            for (int j = 0; j < line.getChildCount(); j++) {
                ToggleButton tb = (ToggleButton) line.getChildAt(j);
                if (!tb.isChecked())
                    ids.add(((String) tb.getTag(R.id.togglebutton_tag_id)).replace("id_", ""));
            }
        }
        // Unchecked 3 and 7 give "3,7"; none unchecked gives "-1", so the stored value is never
        // empty.
        return ids.isEmpty() ? "-1" : TextUtils.join(",", ids);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home id is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
