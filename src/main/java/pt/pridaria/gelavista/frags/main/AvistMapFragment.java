/*
 * Draws the locally stored sightings as markers on a Google map and shows a sliding card with the
 * date, zones and species of a tapped marker. Tapping empty map slides the card away. The options
 * menu runs a server sync or opens the filter screen, and each path ends in buildUI, which
 * rebuilds every marker from LocalDB. buildUI creates the database the first time a context is
 * available, and openSelectionPopup reads that same database once a marker is tapped. The two
 * slide animations and their listeners move the card between VISIBLE and INVISIBLE, and those two
 * states decide whether the card slides in or out.
 */
package pt.pridaria.gelavista.frags.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.Date;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.acts.AvistInfoActivity;
import pt.pridaria.gelavista.acts.AvistsFilterActivity;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GelAvistaData;

public class AvistMapFragment extends Fragment
{

	/**
	 * The map child fragment; all map work goes through its onMapReadyCallback.
	 */
	private GGGoogMapFragment _gMapFrag;
	/**
	 * Created by buildUI the first time a context exists, then reused.
	 */
	private LocalDB _db;
	private Animation _bottomSwipe;
	private Animation _topSwipe;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// The launcher is registered in onCreate because the AndroidX result API requires
		// registration before the fragment starts; only RESULT_OK redraws, so a cancelled filter
		// leaves the markers as they were.
		filterIntent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode()== Activity.RESULT_OK){
				buildUI();
			}
		});

		// Without this call onCreateOptionsMenu is never invoked and the sync and filter items
		// would not appear.
		setHasOptionsMenu(true);
	}



	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		View v = inflater.inflate(R.layout.fragment_main_avistmap, container, false);
		_gMapFrag = (GGGoogMapFragment) getChildFragmentManager().findFragmentById(R.id.fmap);

		_cv_popup = v.findViewById(R.id.cv_popup);
		_bt_moreinfo = v.findViewById(R.id.bt_moreinfo);
		_tv_resumezonas = v.findViewById(R.id.tv_resumezonas);
		_tv_resumedate = v.findViewById(R.id.tv_resumedate);
		_tv_resumespecs = v.findViewById(R.id.tv_resumespecs);
		_tv_loadmsg = v.findViewById(R.id.tv_loadmsg);
		_bt_tryagin = v.findViewById(R.id.bt_tryagin);
		_ll_onloading = v.findViewById(R.id.ll_onloading);
		_ll_errorbuttons = v.findViewById(R.id.ll_errorbuttons);

		// buildUI runs before the animations load; this is harmless because the popup only opens
		// after a marker tap.
		buildUI();
		_bottomSwipe = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_swipe_bootom2top);
		_topSwipe = AnimationUtils.loadAnimation(getActivity(), R.anim.bootom_swipe_top2bottom);
		// Hides the loading or error panel whatever state it is in.
		v.findViewById(R.id.bt_close).setOnClickListener( onClick -> {
			_ll_onloading.setVisibility(View.GONE);
		} );
		return v;
	}

	@Override
	public void onCreateOptionsMenu( Menu menu , MenuInflater inflater ) {
		inflater.inflate(R.menu.fragment_avistmap, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if (item.getItemId() == R.id.menu_sync) {
			trySyncAndUpdateDate();
			return true;
		} else if (item.getItemId() == R.id.menu_filter) {
			filterIntent.launch(new Intent(getActivity(), AvistsFilterActivity.class));
			return true;
		}


		return super.onOptionsItemSelected(item);
	}


	private Button _bt_moreinfo;
	private TextView _tv_resumezonas;
	private TextView _tv_resumedate;
	private TextView _tv_resumespecs;

	private ActivityResultLauncher<Intent> filterIntent;

	private CardView _cv_popup;
	/**
	 * Fills the card from the sighting row: column 2 is the date in milliseconds, 3 and 4 are the
	 * sea and beach flags, and 5 and 6 are the latitude and longitude.
	 */
	private void openSelectionPopup( final long avistID){
		// The listener is replaced on each open; it shows the card as the slide begins and clears
		// the animation when it ends.
		_bottomSwipe.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				_cv_popup.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				_cv_popup.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		final Context context = getContext();
		if (context!=null){
			Cursor cr = _db.getAvist(avistID);
			// With no matching row nothing changes and the card stays as it was, but the cursor is
			// still closed below.
			if (cr.moveToFirst()){
				_tv_resumedate.setText(GGDateTimeUtils.getFormatedDateTime("EEE, d MMM yyyy HH:mm", new Date(cr.getLong(2))));
				String text = "";
				// Beach comes before sea; with both flags set to 1 the text is the ZONE_PRAIA
				// label, then ", ", then the ZONE_MAR label.
				if(cr.getInt(4)==1)
					text = GelAvistaData.getLabelForZone(context, GelAvistaData.ZONE_PRAIA);
				if(cr.getInt(3)==1) {
					if (text.length()>0)
						text+=", ";
					text+= GelAvistaData.getLabelForZone(context, GelAvistaData.ZONE_MAR);
				}
				_tv_resumezonas.setText(text);

				Cursor cr2 = _db.getSpecsForAvist(avistID);
				text = "";
				// Species names come from column 2 of each row, joined with ", ".
				while (cr2.moveToNext()){
					if(text.length()>0)
						text+= ", ";
					text+=cr2.getString(2);
				}
				cr2.close();
				_tv_resumespecs.setText(text);

				_bt_moreinfo.setOnClickListener( v -> {
					startActivity(new Intent(context,AvistInfoActivity.class).putExtra("avistid",avistID));
				});
				// Pans the camera to the sighting but keeps the current zoom level.
				_gMapFrag.onMapReadyCallback( map -> map.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(cr.getDouble(5),cr.getDouble(6)),map.getCameraPosition().zoom)));

				// The slide starts only from INVISIBLE; if the card is already shown, only its
				// contents change.
				if (_cv_popup.getVisibility()==View.INVISIBLE) {
					_cv_popup.startAnimation(_bottomSwipe);
				}
			}
			cr.close();
		}
	}


	/**
	 * Acts only while the card is VISIBLE; the card turns INVISIBLE as the slide starts, which is
	 * the state openSelectionPopup checks before sliding it in again.
	 */
	private void closeSelectionPopup(){
		if (_cv_popup.getVisibility()==View.VISIBLE) {
			_topSwipe.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					_cv_popup.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					_cv_popup.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			_cv_popup.startAnimation(_topSwipe);
		}
	}

	private TextView _tv_loadmsg;
	private Button _bt_tryagin;
	private LinearLayout _ll_onloading;
	private LinearLayout _ll_errorbuttons;

	/**
	 * Shows the loading panel, hides the error buttons and starts a sync with no date arguments.
	 * On success it hides the panel, stores a window from seven days ago to now and redraws. On
	 * any other status it shows the error text and a retry button that calls this method again.
	 */
	private void trySyncAndUpdateDate( )
	{
		final Context c = getContext();
		if (c!=null){
			_ll_onloading.setVisibility(View.VISIBLE);
			_ll_errorbuttons.setVisibility(View.INVISIBLE);

			_tv_loadmsg.setText(R.string.avist_progress_msg_geting);
			new GelAvistaAPI(new GGAsyncTaskListener_v2() {
				@Override
				public void updateMessage(String msg) {
					//NOP
				}

				@Override
				public void onFinishedTask(GGAsyncTaskResult result) {
					if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)){
						_ll_onloading.setVisibility(View.GONE);
						Calendar now = Calendar.getInstance();
						Calendar add7days = Calendar.getInstance();
						// Moves back seven calendar days at the same time of day, so a sync at
						// noon stores a window from noon seven days earlier to noon now.
						add7days.add(Calendar.DATE,-7);
						GelAvistaData.updateSyncDates(c,add7days.getTimeInMillis(),now.getTimeInMillis());
						buildUI();
					}else{
						_tv_loadmsg.setText(R.string.avist_progress_msg_error);
						_ll_errorbuttons.setVisibility(View.VISIBLE);
						_bt_tryagin.setOnClickListener( v -> trySyncAndUpdateDate() );
					}

				}
			},c).executeAsync(GelAvistaAPI.ACTION_SYNC);
		}
	}
	/**
	 * Does nothing until the fragment has a context.
	 */
	private void buildUI( )
	{
		Context context = getContext();
		if (context!=null) {
			if (this._db==null)
				this._db = new LocalDB(context);



			_gMapFrag.onMapReadyCallback( googleMap -> {
				// Clearing first stops repeated redraws, such as after a filter or a sync, from
				// stacking duplicate markers.
				googleMap.clear();
				LatLngBounds.Builder builder = new LatLngBounds.Builder();


				Cursor cursor = _db.getAvists();
				final float[] hsl = new float[3];
				// hsl[0] is the hue of the accent colour in degrees from 0 to 360, the range that
				// defaultMarker takes.
				ColorUtils.colorToHSL(ContextCompat.getColor(context,R.color.accent),hsl);
				LatLng last = null;
				while (cursor.moveToNext()){
					LatLng p = new LatLng(cursor.getDouble(5),cursor.getDouble(6));
					builder.include(p);

					MarkerOptions options = new MarkerOptions().position(p);
					options.icon(BitmapDescriptorFactory.defaultMarker(hsl[0]));
					// The tag is the sighting id from column 1, read back as a Long by the marker
					// click listener.
					googleMap.addMarker(options).setTag(cursor.getLong(1));
					last = p;
				}
				cursor.close();

				googleMap.setOnMarkerClickListener( marker -> {
					openSelectionPopup((Long) marker.getTag());
					// Returning true consumes the click, so the map's default handling of the tap
					// does not run.
					return true;
				});

				googleMap.setOnMapClickListener( p -> {
					closeSelectionPopup();
				});

				// last is only used to tell whether at least one marker was added.
				if (last!=null) {
					// The zoom-to-max button fits the camera to the markers drawn now; without any it does nothing.
					_gMapFrag.setOnZoomMaxEztentClickListenner(() -> googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT * 24)));

					// Bounds with padding need a laid-out map, so the fit waits for the load
					// callback; the padding uses integer division, so 480 dpi gives 480/160*24 =
					// 72 px and 240 dpi gives 1*24 = 24 px.
					googleMap.setOnMapLoadedCallback(() -> {
						googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT * 24));
					});
				} else
					_gMapFrag.setOnZoomMaxEztentClickListenner(null);
			});
		}
	}
}
