/*
 * Shows species from LocalDB in a grid and opens SpecieInfoActivity for a tapped species.
 * Pull-to-refresh starts a server sync bounded by the stored sync dates, and after any result
 * buildUI stops the spinner and rebuilds the grid adapter from a fresh query.
 */
package pt.pridaria.gelavista.frags.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.acts.SpecieInfoActivity;
import pt.pridaria.gelavista.adapters.SpecieInfoAdapter;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GelAvistaData;

public class SpecsListFragment extends Fragment
{

	private GridView _gv_specs;
	/**
	 * Created by buildUI on its first call and reused for later rebuilds.
	 */
	private LocalDB _db;
	private SwipeRefreshLayout _sr_sync;

	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		View v = inflater.inflate(R.layout.fragment_main_speciesinfo, container, false);

		_gv_specs = v.findViewById(R.id.gv_species);
		_sr_sync = v.findViewById(R.id.sr_sync);
		if(getContext()!=null)
			_sr_sync.setColorSchemeResources(R.color.primary,R.color.primary_dark);

		// getSyncDates gives a two-element array whose elements go to the sync as decimal strings;
		// buildUI runs whatever the result status, which also ends the refresh spinner.
		_sr_sync.setOnRefreshListener( () -> {
			long[] lastdates = GelAvistaData.getSyncDates(getContext());
			new GelAvistaAPI(new GGAsyncTaskListener_v2() {
				@Override
				public void updateMessage(String msg) {

				}

				@Override
				public void onFinishedTask(GGAsyncTaskResult result) {
					buildUI();
				}
			},getContext()).executeAsync(GelAvistaAPI.ACTION_SYNC, ""+lastdates[0],""+lastdates[1]);
		});

		buildUI();

		_gv_specs.setOnItemClickListener( (adapterView, view, i, l) -> {
			// The item id l is passed on as the species id, so it relies on the adapter's ids
			// being species ids.
			startActivity(new Intent(getActivity(), SpecieInfoActivity.class).putExtra(SpecieInfoActivity.EXTRA_SPECID,l));
		} );
		return v;
	}

	/**
	 * Each call replaces the adapter with a new one over a fresh query, so synced rows show up.
	 */
	public void buildUI()
	{
		if (this._db==null)
			this._db = new LocalDB(getActivity());
		this._sr_sync.setRefreshing(false);
		_gv_specs.setAdapter(new SpecieInfoAdapter(getActivity(), _db.getSpecsForInfoList()));
	}
}
