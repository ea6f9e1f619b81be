/*
 * Lets the user pick a sighting count from the fixed steps in GelAvistaData.SPECIE_N_AVISTS on a
 * slider with a row of labels under it, plus a free-text note. init stores the saved values,
 * createView applies them to the widgets, and getFragData reads them back into JSON.
 */
package pt.pridaria.gelavista.frags.addavist;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.utils.GelAvistaData;

public class AddAvistF4NAvistObsFragment extends GenericAddAvistFragment {
	public static final String	DATA_KEY_NAVISTS	= "avisCount";
	public static final String	DATA_KEY_OBS		= "obs";

	private SeekBar		_sb_navistados;
	private int			initialNAvists;
	private String		initialObs;
	private EditText	_et_obs;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_addavist_form4_navisobs, container, false);

		LinearLayout llavisLabels = v.findViewById(R.id.ll_avislabels);
		_sb_navistados = v.findViewById(R.id.sb_navistados);
		_et_obs = v.findViewById(R.id.et_obs);
		_et_obs.setText(initialObs);

		final int SPECIE_N_AVST_LENGTH = GelAvistaData.SPECIE_N_AVISTS.length;

		// Slider positions run from 0 to length - 1, one for each entry of SPECIE_N_AVISTS.
		_sb_navistados.setMax(SPECIE_N_AVST_LENGTH - 1);
		_sb_navistados.setProgress(initialNAvists);

		llavisLabels.removeAllViews();
		// End labels get weight 1 and inner labels weight 2, summing to 2n - 2, so each label sits
		// centred under its slider step. With four steps the weights are 1, 2, 2, 1 out of 6, and
		// the steps fall two weight units apart.
		llavisLabels.setWeightSum(SPECIE_N_AVST_LENGTH * 2 - 2.0f);

		for (int i = 0; i < SPECIE_N_AVST_LENGTH; i++) {
			TextView tvLabel = new TextView(getContext());
			tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			tvLabel.setText(GelAvistaData.getLabelForNAvist(GelAvistaData.SPECIE_N_AVISTS[i]));
			if (i == 0) {
				tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				tvLabel.setGravity(GravityCompat.START);
			} else if (i == SPECIE_N_AVST_LENGTH - 1) {
				tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				tvLabel.setGravity(GravityCompat.END);
			} else {
				tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
				tvLabel.setGravity(Gravity.CENTER);
			}
			llavisLabels.addView(tvLabel);
		}
		return v;
	}

	@Override
	public ArrayList<Bitmap> getFragBitmaps() {
		return null;
	}

	@Override
	public String getFragID() {
		return FRAG_TYPE_NAVISTSOBS;
	}

	@Override
	public void init(JSONObject data, ArrayList<Bitmap> fotos) {
		try {
			// optString gives an empty string when the note is absent, and a missing count starts
			// the slider at its first position.
			initialObs = data.optString(DATA_KEY_OBS);
			if (data.has(DATA_KEY_NAVISTS)) {
				// The stored number is used directly as the slider position in createView.
				initialNAvists = data.getInt(DATA_KEY_NAVISTS);
			} else {
				initialNAvists = 0;
			}
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
	}

	@Override
	public JSONObject getFragData(boolean check_mandatory) throws MandotoryFieldIsEmptyException {
		JSONObject data = new JSONObject();
		try {
			// The saved count is the array entry at the slider position, not the position itself.
			// Nothing here is mandatory, so check_mandatory is not used.
			data.put(DATA_KEY_NAVISTS, GelAvistaData.SPECIE_N_AVISTS[_sb_navistados.getProgress()]);
			data.put(DATA_KEY_OBS, _et_obs.getText().toString());
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
		return data;
	}
}
