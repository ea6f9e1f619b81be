/*
 * Collects the sighting's basic details (date and time, location text with optional map
 * coordinates, beach and/or sea zone, and reporter name and email) and converts them to and from
 * JSON. The host calls init with saved JSON first, which fills the plain fields that createView
 * then copies into the widgets. getFragData later reads the widgets back into the same key layout,
 * so a saved object round-trips. Coordinates come back from a separate selection activity through
 * a result launcher and are kept in two doubles, with -999 meaning unset. When the session has a
 * token, its name and email replace the typed ones and those fields are locked.
 */
package pt.pridaria.gelavista.frags.addavist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.gggoogmaps.GGGoogMapUtils;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.acts.avists.LocSelectionActivity;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.GelAvistaData;

public class AddAvistF2BasicInfoFragment extends GenericAddAvistFragment {
	/**
	 * Keys of the JSON object that init reads and getFragData writes; the resume step reads the
	 * same keys through these constants.
	 */
	static final String		DATA_KEY_DATE		= "date";
	static final String		DATA_KEY_LOCAL		= "local";
	static final String		DATA_KEY_ZONES		= "zones";
	static final String		DATA_KEY_USER		= "user";
	static final String		DATA_KEY_EMAIL		= "email";

	private Button			_bt_sel_date;
	private ToggleButton	_tb_zpria;
	private ToggleButton	_tb_zmar;
	private EditText		_et_local;
	private EditText		_et_user;
	private EditText		_et_email;
	private TextView		_tv_coords;

	/**
	 * Set in init. Both pickers edit this one instance in place, and getFragData stores it as
	 * epoch milliseconds.
	 */
	private Calendar		date;
	private JSONArray		initialSelectedZones;
	private String			initialLocalStr;

	// -999 marks coordinates that were not selected
	private double			_coor_lat	= -999;
	private double			_coor_lon	= -999;
	private ActivityResultLauncher<Intent> selcoords;

	private String			inituser;
	private String			initEmail;

	public static final String RESULT_LAT = "res_lat";
	public static final String RESULT_LON = "res_lon";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate because AndroidX requires result launchers to be registered
		// before the fragment is started.
		selcoords = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Only an OK result that carries data changes the coordinates, so a cancel
					// keeps the previous pair. A missing extra falls back to -999, which makes
					// that axis read as unset.
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						if (data != null) {
							_coor_lat = data.getDoubleExtra(RESULT_LAT, -999);
							_coor_lon = data.getDoubleExtra(RESULT_LON, -999);
							update_coords();
						}
					}
				});
	}

	@Override
	protected View createView(final LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_addavist_form2_basicinfo, container, false);
		_bt_sel_date = v.findViewById(R.id.bt_seldate);
		// Picking a date writes it into date and refreshes the label at once, then opens a 24-hour
		// time picker seeded with the current hour and minute. Dismissing that second dialog keeps
		// the new day with the old time, and the seconds it reports are ignored.
		_bt_sel_date.setOnClickListener(arg0 -> {
            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    (datePicker, year, monthOfYear, dayOfMonth) -> {
                        date.set(Calendar.YEAR, year);
                        date.set(Calendar.MONTH, monthOfYear);
                        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        update_date_time();

                        TimePickerDialog tpd = TimePickerDialog.newInstance(
                                (timePicker, hourOfDay, minute, second) -> {
                                    date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    date.set(Calendar.MINUTE, minute);
                                    update_date_time();
                                }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);
                        tpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.primary));
                        tpd.vibrate(false);
                        tpd.setVersion(TimePickerDialog.Version.VERSION_1);
                        tpd.show(requireActivity().getSupportFragmentManager(), getClass().getName());
                    }, date);
            dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.primary));
            dpd.vibrate(false);
            dpd.setVersion(DatePickerDialog.Version.VERSION_1);
            dpd.show(requireActivity().getSupportFragmentManager(), getClass().getName());
        });
		// createView relies on init having already set date, initialSelectedZones, initialLocalStr
		// and the user fields, since each is used here without a null check.
		update_date_time();

		_tb_zpria = v.findViewById(R.id.tb_praia);
		_tb_zmar = v.findViewById(R.id.tb_mar);

		// The beach and sea toggles use the zone codes that getFragData writes. Unknown codes are
		// ignored, and one unreadable entry stops the scan.
		for (int i = 0; i < initialSelectedZones.length(); i++) {
			try {
				if (initialSelectedZones.getInt(i) == GelAvistaData.ZONE_MAR) {
					_tb_zmar.setChecked(true);
				}
				if (initialSelectedZones.getInt(i) == GelAvistaData.ZONE_PRAIA) {
					_tb_zpria.setChecked(true);
				}
			} catch (JSONException e) {
				GGLogger.log_exception(getClass(), e);
				break;
			}
		}

		_et_local = v.findViewById(R.id.et_local);
		_et_local.setText(initialLocalStr);

		_tv_coords = v.findViewById(R.id.tv_coords);
		update_coords();

		// The current pair is passed as the map's starting point only when both axes are set;
		// otherwise the selection screen opens with its own default.
		v.findViewById(R.id.ib_coords).setOnClickListener(view -> {
            Intent it = new Intent(getActivity(), LocSelectionActivity.class);
            if (_coor_lat != -999 && _coor_lon != -999) {
                it.putExtra(LocSelectionActivity.EXTRA_INIT_LAT, _coor_lat);
                it.putExtra(LocSelectionActivity.EXTRA_INIT_LON, _coor_lon);
            }
            selcoords.launch(it);
        });

		_et_user = v.findViewById(R.id.et_name);
		_et_email = v.findViewById(R.id.et_email);

		// With a token, the session values fill the fields, which are then disabled and given the
		// disabled background. Without one, the values from init are shown and stay editable. With
		// no context, neither branch runs and both fields keep the layout's content.
		Context m = getContext();
		if (m != null) {
			GASession session = GASession.getSession(m);
			if (session.getToken() != null) {
				_et_user.setText(session.getUname());
				_et_email.setText(session.getUemail());

				_et_email.setEnabled(false);
				_et_user.setEnabled(false);

				_et_email.setBackgroundResource(R.drawable.shape_inputmain_back_disabled);
				_et_user.setBackgroundResource(R.drawable.shape_inputmain_back_disabled);
			} else {
				_et_user.setText(inituser);
				_et_email.setText(initEmail);

				_et_email.setEnabled(true);
				_et_user.setEnabled(true);

				_et_email.setBackgroundResource(R.drawable.shape_inputmain_back);
				_et_user.setBackgroundResource(R.drawable.shape_inputmain_back);
			}
		}

		return v;
	}

	@Override
	public ArrayList<Bitmap> getFragBitmaps() {
		return null;
	}

	@Override
	public String getFragID() {
		return FRAG_TYPE_BASICINFO;
	}

	@Override
	public void init(JSONObject savedData, ArrayList<Bitmap> photos) {
		// Starts from the current time, so a missing date key means now.
		date = Calendar.getInstance();
		// A JSONException stops parsing at that point and is only logged, so fields not yet
		// reached keep whatever they held before.
		try {
			if (savedData.has(DATA_KEY_DATE)) {
				date.setTimeInMillis(savedData.getLong(DATA_KEY_DATE));
			}
			if (savedData.has(DATA_KEY_ZONES)) {
				initialSelectedZones = savedData.getJSONArray(DATA_KEY_ZONES);
			} else {
				initialSelectedZones = new JSONArray();
			}

			// Reset before parsing so earlier location and coordinates are not kept. Coordinates
			// are read only when a "coords" object with "lat" and "lon" is present.
			initialLocalStr = "";
			_coor_lat = -999;
			_coor_lon = -999;
			if (savedData.has(DATA_KEY_LOCAL)) {
				JSONObject localobj = savedData.getJSONObject(DATA_KEY_LOCAL);
				initialLocalStr = localobj.getString("text");
				if (localobj.has("coords")) {
					JSONObject coobj = localobj.getJSONObject("coords");
					_coor_lat = coobj.getDouble("lat");
					_coor_lon = coobj.getDouble("lon");
				}
			}

			if (savedData.has(DATA_KEY_USER)) {
				inituser = savedData.getString(DATA_KEY_USER);
			} else {
				inituser = "";
			}
			if (savedData.has(DATA_KEY_EMAIL)) {
				initEmail = savedData.getString(DATA_KEY_EMAIL);
			} else {
				initEmail = "";
			}

		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
	}

	@Override
	public JSONObject getFragData(boolean check_mandatory) throws MandotoryFieldIsEmptyException {
		// The keyboard is hidden first, even when a mandatory check then fails.
		// MandotoryFieldIsEmptyException is not caught by the JSONException handler, so it reaches
		// the caller and no data object is returned.
		hideKeyboard();
		JSONObject data = new JSONObject();
		try {
			data.put(DATA_KEY_DATE, date.getTimeInMillis());
			// Location text is required only when check_mandatory is true, so a partial draft can
			// be saved with an empty location.
			if (_et_local.getText().toString().equals("") && check_mandatory) {
				showMandatoryFieldsMsg(_et_local, R.string.add_avist_mandatory_field_local);
				throw new MandotoryFieldIsEmptyException();
			}
			JSONObject local = new JSONObject().put("text", _et_local.getText());

			// Example: lat 38.7 and lon -9.1 give local = {"text": ..., "coords": {"lat": 38.7,
			// "lon": -9.1}}; with either axis at -999 the coords entry is left out.
			if (_coor_lat != -999 && _coor_lon != -999) {
				JSONObject coords = new JSONObject().put("lat", _coor_lat).put("lon", _coor_lon);
				local.put("coords", coords);
			}
			data.put(DATA_KEY_LOCAL, local);

			// Zone codes are written sea first, then beach. At least one is required when
			// check_mandatory is true, and that message is anchored to the location field.
			JSONArray zonas = new JSONArray();
			if (_tb_zmar.isChecked()) {
				zonas.put(GelAvistaData.ZONE_MAR);
			}
			if (_tb_zpria.isChecked()) {
				zonas.put(GelAvistaData.ZONE_PRAIA);
			}
			if (zonas.length() == 0 && check_mandatory) {
				showMandatoryFieldsMsg(_et_local, R.string.add_avist_mandatory_field_zones);
				throw new MandotoryFieldIsEmptyException();

			}
			data.put(DATA_KEY_ZONES, zonas);
			data.put(DATA_KEY_USER, _et_user.getText());
			data.put(DATA_KEY_EMAIL, _et_email.getText());

		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
		return data;
	}

	private void update_date_time() {
		// Shows day, abbreviated month, year and 24-hour time; hour 18 and minute 30 end the label
		// with ", 18:30".
		_bt_sel_date.setText(GGDateTimeUtils.getFormatedDateTime("dd MMM yyyy, HH:mm", date.getTime()));
	}

	private void update_coords() {
		String label;
		// If either axis is unset the label is empty, so a half-set pair is never shown.
		if (_coor_lat == -999 || _coor_lon == -999) {
			label = "";
		} else {
			label = GGGoogMapUtils.format_coords_in_degrees(_coor_lat, _coor_lon);
		}
		_tv_coords.setText(label);
	}
}
