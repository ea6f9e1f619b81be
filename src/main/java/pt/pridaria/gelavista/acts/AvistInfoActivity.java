/*
 * Reads one sighting row and its species rows from LocalDB in onCreate and fills a fixed layout
 * with them. Cursor columns are read by index, so their order must match what getAvist and
 * getSpecsForAvist return. One LocalDB stays open across onCreate and buildSpecs and is closed at
 * the end. The up arrow acts like back.
 */
package pt.pridaria.gelavista.acts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Date;

import pt.cytafen.core.gggoogmaps.GGGoogMapUtils;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.adapters.MyImgCarrouselAdapter;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GelAvistaData;
import pt.pridaria.gelavista.utils.UIUtils;

/**
 * Shows one sighting from the local database, looked up by the server id in the "avistid" extra:
 * date, zones, coordinates, count, notes, pictures and its species.
 */
public class AvistInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avistinfo);

        ActionBar actBar = getSupportActionBar();
        if (actBar != null) actBar.setDisplayHomeAsUpEnabled(true);

        // -1 when the extra is absent. If no row matches, only a warning is logged and the views
        // keep their layout defaults.
        long id = getIntent().getLongExtra("avistid", -1);
        LocalDB db = new LocalDB(this);
        Cursor cr = db.getAvist(id);
        if (cr.moveToFirst()) {
            ((TextView) findViewById(R.id.tv_date)).setText(GGDateTimeUtils.getFormatedDateTime("EEE, d MMM yyyy HH:mm", new Date(cr.getLong(2))));

            // Same rule as the map's summary card: beach label, then sea.
            String zones = "";
            // The flags count as set only when equal to 1. With both set the text is the two
            // labels joined by ", "; with neither it stays empty.
            if (cr.getInt(4) == 1)
                zones = GelAvistaData.getLabelForZone(this, GelAvistaData.ZONE_PRAIA);
            if (cr.getInt(3) == 1) {
                // The separator is added only after a beach label, so a sea-only sighting gets no
                // leading comma.
                if (zones.length() > 0)
                    zones += ", ";
                zones += GelAvistaData.getLabelForZone(this, GelAvistaData.ZONE_MAR);
            }
            ((TextView) findViewById(R.id.tv_zones)).setText(zones);
            ((TextView) findViewById(R.id.tv_coords)).setText(GGGoogMapUtils.format_coords_in_degrees(cr.getDouble(5), cr.getDouble(6)));
            ((TextView) findViewById(R.id.tv_navists)).setText(getString(R.string.resume_navists, GelAvistaData.getLabelForNAvist(cr.getInt(7))));
            ((TextView) findViewById(R.id.tv_obs)).setText(cr.getString(9));

            // Column 8 holds the pictures as a JSON array text.
            ViewPager vp_imgs = findViewById(R.id.vp_avistpics);
            try {
                vp_imgs.setAdapter(new MyImgCarrouselAdapter(this, new JSONArray(cr.getString(8))));
            } catch (JSONException e) {
                // If the text does not parse, the error is logged and the pager is left without an
                // adapter.
                GGLogger.log_exception(getClass(), e);
            }
            ((CircleIndicator) findViewById(R.id.indicator)).setViewPager(vp_imgs);

            // Uses the still-open db with the same id, before both are closed below.
            buildSpecs(db, id);
        } else {
            // Logs under the class name, with the id that was looked up.
            GGLogger.log_w(getClass().getName(), "No info found fo id " + id);
        }
        // Closed on both branches, only after buildSpecs has finished reading.
        cr.close();
        db.close();
    }

    /**
     * One button per species of the sighting, three per row, each opening its species screen.
     */
    private void buildSpecs(LocalDB db, long avistId) {
        LinearLayout ll_specs = findViewById(R.id.ll_specs);
        UIUtils layoututils = new UIUtils(this);
        LinearLayout line = null;
        int i = 0;
        Cursor cursor = db.getSpecsForAvist(avistId);
        while (cursor.moveToNext()) {
            // A new row starts at i = 0, 3, 6, and so on; 7 species fill two rows and put one
            // button on a third.
            if (i % 3 == 0) {
                line = layoututils.buildThreeViewsLine();
                ll_specs.addView(line);
            }
            // Captured as final so each button's click opens its own species.
            final long specId = cursor.getLong(1);
            // Columns are read the same way as in the filter screen: 9 and 10 as 1/0 flags and 6
            // as an optional text, with null turned into "".
            Button bt = layoututils.buildButton(specId, cursor.getString(2), cursor.getInt(9) == 1,
                    cursor.isNull(6) ? "" : cursor.getString(6), cursor.getInt(10) == 1, line);
            // The species id goes to SpecieInfoActivity under its EXTRA_SPECID key.
            bt.setOnClickListener(v -> startActivity(new Intent(this, SpecieInfoActivity.class).putExtra(SpecieInfoActivity.EXTRA_SPECID, specId)));
            line.addView(bt);
            i++;
        }
        cursor.close();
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
