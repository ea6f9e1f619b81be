/*
 * Shows one species record from the local database. An intent extra picks the row, its text
 * columns fill the title and description, and a JSON array column feeds an image carousel with a
 * dot indicator. The cursor and the database helper are opened and closed inside onCreate, so
 * nothing stays open once the screen is built.
 */
package pt.pridaria.gelavista.acts;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;

import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.adapters.MyImgCarrouselAdapter;
import pt.pridaria.gelavista.sqlite.LocalDB;

public class SpecieInfoActivity extends AppCompatActivity {

    /**
     * Intent key for the row id, read as a long; a missing value reads as -1 and is passed to
     * getSpec unchanged.
     */
    public static final String EXTRA_SPECID = "extraid";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specieinfo);

        ViewPager vp_imgs = findViewById(R.id.vp_specpics);
        CircleIndicator ci_indicator = findViewById(R.id.indicator);

        ActionBar actBar = getSupportActionBar();
        if (actBar != null) actBar.setDisplayHomeAsUpEnabled(true);

        //Ir buscar via id, a informaçao da especie
        long id = getIntent().getLongExtra(EXTRA_SPECID, -1);

        LocalDB mDBhelper = new LocalDB(this);
        Cursor data = mDBhelper.getSpec(id);

        // When no row matches, only a warning is logged and the screen keeps its layout defaults.
        if (data.moveToFirst()) {
            setTitle(data.getString(2));

            //Adicionar todas as imagens
            //DataInfo
            try {
                // Column 5 holds the image list as JSON text; if it does not parse, the pager gets
                // no adapter and the exception is only logged.
                JSONArray imgList = new JSONArray(data.getString(5));
                vp_imgs.setAdapter(new MyImgCarrouselAdapter(this, imgList));

            } catch (JSONException e) {
                GGLogger.log_exception(this.getClass(), e);
            }
            //END DataInfo

            //indicator
            ci_indicator.setViewPager(vp_imgs);

            ((TextView) findViewById(R.id.tv_description)).setText(data.getString(3));

        } else {
            GGLogger.log_w(getClass().getName(), "No info found fo id " + id);
        }
        // Runs after both branches, closing the cursor before the helper that produced it.
        data.close();
        mDBhelper.close();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
