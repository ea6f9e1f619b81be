/*
 * Shows one toggle per species returned by LocalDB.getSpecsForReport, three to a row, and saves
 * which are on as a JSON object of booleans. init must run before createView, since each toggle's
 * starting state is looked up in the object init stores. getFragData then walks the built rows to
 * read the states back.
 */
package pt.pridaria.gelavista.frags.addavist;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.UIUtils;

public class AddAvistF3SpeciesFragment extends GenericAddAvistFragment {
	public static final String	DATA_KEY_SPECS	= "avisSpecs";
	private JSONObject			initialSelSpecies;
	private LinearLayout		_ll_specs;

	@Override
	protected View createView(final LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_addavist_form3_species, container, false);
		_ll_specs = v.findViewById(R.id.ll_specs);

		int nElementsPerRow = 3;

		UIUtils layoututils = new UIUtils(getActivity());

		LinearLayout llspecsHorizontal = null;

		int i = 0;
		LocalDB db = new LocalDB(getActivity());
		Cursor cursor = db.getSpecsForReport();
		// A new row starts every third species, and the finished row is added only at that point,
		// so the last row, which may be partial, is added after the loop. Seven species give rows
		// of three, three and one; an empty cursor adds no row.
		while (cursor.moveToNext()) {

			if (i % nElementsPerRow == 0) {
				if (llspecsHorizontal != null) {
					_ll_specs.addView(llspecsHorizontal);
				}
				llspecsHorizontal = layoututils.buildThreeViewsLine();
			}
			long id = cursor.getLong(1);
			boolean value = false;
			try {
				// The starting state is the stored boolean under "id_" plus the species id from
				// column 1; a missing key leaves the toggle off.
				if (initialSelSpecies.has("id_" + id)) {
					value = initialSelSpecies.getBoolean("id_" + id);
				}
			} catch (JSONException e) {
				GGLogger.log_exception(getClass(), e);
			}

			ToggleButton v1 = layoututils.buildToggleButton(
					cursor.getLong(1),
					cursor.getString(2),
					cursor.getInt(9) == 1,
					cursor.isNull(6) ? "" : cursor.getString(6),
					cursor.getInt(10) == 1,
					value, llspecsHorizontal);
			llspecsHorizontal.addView(v1);

			i++;
		}
		cursor.close();
		db.close();
		if (llspecsHorizontal != null) {
			_ll_specs.addView(llspecsHorizontal);
		}

		return v;
	}

	@Override
	public ArrayList<Bitmap> getFragBitmaps() {
		return null;
	}

	@Override
	public String getFragID() {

		return FRAG_TYPE_SPECIES;
	}

	@Override
	public void init(JSONObject data, ArrayList<Bitmap> fotos) {
		try {
			if (data.has(DATA_KEY_SPECS)) {
				initialSelSpecies = data.getJSONObject(DATA_KEY_SPECS);
			} else {
				// With no saved object, every toggle starts off.
				initialSelSpecies = new JSONObject();
			}
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}

	}

	@Override
	public JSONObject getFragData(boolean check_mandatory) throws MandotoryFieldIsEmptyException {
		JSONObject data = new JSONObject();
		try {
			JSONObject myspecs = new JSONObject();
			boolean algumEspecie = false;

			for (int i = 0; i < _ll_specs.getChildCount(); i++) {
				if (_ll_specs.getChildAt(i) instanceof LinearLayout) {
					LinearLayout llspecsHorizontal = (LinearLayout) _ll_specs.getChildAt(i);
					for (int j = 0; j < llspecsHorizontal.getChildCount(); j++) {
						// Every child of a row is cast to ToggleButton, so rows must hold only the
						// buttons built above. Each button's state is stored under its tag string,
						// with off buttons saved as false. The resume step strips "id_" from these
						// keys to get the species id.
						ToggleButton v = (ToggleButton) llspecsHorizontal.getChildAt(j);
						if (algumEspecie || v.isChecked()) {
							algumEspecie = true;
						}
						myspecs.put((String) v.getTag(R.id.togglebutton_tag_id), v.isChecked());
					}
				}
			}

			// At least one species must be on when check_mandatory is true.
			if (!algumEspecie && check_mandatory) {
				showMandatoryFieldsMsg(_ll_specs, R.string.add_avist_mandatory_field_species);
				throw new MandotoryFieldIsEmptyException();
			}
			data.put(DATA_KEY_SPECS, myspecs);

		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
		return data;
	}
}
