package pt.pridaria.gelavista.acts;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import pt.cytafen.core.gggoogmaps.GGGoogReqPermActivity;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.acts.avists.AddAvistActivity;
import pt.pridaria.gelavista.frags.main.AccountFragment;
import pt.pridaria.gelavista.frags.main.AvistMapFragment;
import pt.pridaria.gelavista.frags.main.SettingsFragment;
import pt.pridaria.gelavista.frags.main.SpecsListFragment;

/**
 * Main screen: map, species, account and settings tabs switched by the bottom bar; the map tab
 * is shown once the location permission question is answered.
 */
public class MainActivity extends GGGoogReqPermActivity {

    private BottomNavigationView _bnv_main;
    /**
     * Remembers the answer so onCreate can show the map if the answer came first.
     */
    private boolean _permAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _bnv_main = findViewById(R.id.bnv_main);
        // Returning true marks the tapped item as selected in the bar.
        _bnv_main.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        findViewById(R.id.bt_addavist).setOnClickListener(v -> startActivity(new Intent(this, AddAvistActivity.class)));

        // The answer may have come before the views existed.
        if (_permAnswered) showMapTab();
    }

    @Override
    protected void onFinishRequPermissions() {
        _permAnswered = true;
        // _bnv_main is null until onCreate has set the content view.
        if (_bnv_main != null) showMapTab();
    }

    /**
     * Shows the map tab (the bar's first, selected item) unless a tab is already shown, e.g.
     * restored after recreation.
     */
    private void showMapTab() {
        if (getSupportFragmentManager().findFragmentById(R.id.fl_content) == null)
            showTab(R.id.nav_map);
    }

    private void showTab(int itemId) {
        Fragment f;
        // Any other id, R.id.nav_map included, shows the map.
        if (itemId == R.id.nav_specs) f = new SpecsListFragment();
        else if (itemId == R.id.nav_account) f = new AccountFragment();
        else if (itemId == R.id.nav_settings) f = new SettingsFragment();
        else f = new AvistMapFragment();
        // Each switch builds a fresh fragment and replace removes the old one, so a tab's state is
        // not kept.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, f).commit();
    }
}
