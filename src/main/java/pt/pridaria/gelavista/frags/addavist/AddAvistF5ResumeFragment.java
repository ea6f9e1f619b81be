/*
 * Builds a read-only summary of the report from the JSON produced by the basic-info, species and
 * count fragments, plus the attached photos, and saves only whether the user consents to
 * attachments. init must receive an object holding each section under its fragment type id before
 * createView reads them. When the session has a token, its name and email take the place of the
 * saved ones, and species names are looked up in LocalDB by id.
 */
package pt.pridaria.gelavista.frags.addavist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.gggoogmaps.GGGoogMapUtils;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.GelAvistaData;

public class AddAvistF5ResumeFragment extends GenericAddAvistFragment {
	public static final String	DATA_KEY_ATTACHCONSENT	= "consent";
	private JSONObject	dataBasic;
	private JSONObject	dataNavisObs;
	private JSONObject	dataSpecies;
	private ArrayList<Bitmap> dataPhotos;
	private CheckBox	_cb_consent;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_addavist_form5_resume, container, false);

		// Each read below can throw JSONException. The first one stops the rest of the summary and
		// is logged, and views not yet filled keep their layout content.
		try {
			_cb_consent = v.findViewById(R.id.cb_attachs);
			TextView tvdate = v.findViewById(R.id.tv_resumedate);
			tvdate.setText(GGDateTimeUtils.getFormatedDateTime("EEE, d MMM yyyy HH:mm", new Date(dataBasic.getLong(AddAvistF2BasicInfoFragment.DATA_KEY_DATE))));

			JSONObject locobj = dataBasic.getJSONObject(AddAvistF2BasicInfoFragment.DATA_KEY_LOCAL);
			String local = locobj.getString("text");
			// Coordinates go on a second line when there is location text, or stand alone
			// otherwise.
			if (locobj.has("coords")) {
				JSONObject coobj = locobj.getJSONObject("coords");
				if (!local.equals("")) {
					local += "\n";
				}
				local += GGGoogMapUtils.format_coords_in_degrees(
						coobj.getDouble("lat"),
						coobj.getDouble("lon"));
			}
			TextView tvlocal = v.findViewById(R.id.tv_resumeloc);
			tvlocal.setText(local);

			JSONArray zonesarray = dataBasic.getJSONArray(AddAvistF2BasicInfoFragment.DATA_KEY_ZONES);
			String zones = "";
			// Zone codes become labels joined by ", ", so two codes give "label1, label2".
			for (int i = 0; i < zonesarray.length(); i++) {
				if (zones.length() > 0) {
					zones += ", ";
				}

				zones += GelAvistaData.getLabelForZone(getActivity(), zonesarray.getInt(i));
			}
			TextView tzones = v.findViewById(R.id.tv_resumezonas);
			tzones.setText(zones);

			String nickName = dataBasic.getString(AddAvistF2BasicInfoFragment.DATA_KEY_USER);
			String email = dataBasic.getString(AddAvistF2BasicInfoFragment.DATA_KEY_EMAIL);

			Context m = getContext();
			if (m != null) {
				GASession session = GASession.getSession(m);
				if (session.getToken() != null) {
					nickName = session.getUname();
					email = session.getUemail();
				}
			}

			// The email is appended in parentheses only when it is non-empty.
			String user = nickName;
			if (!email.equals("")) {
				user += " (" + email + ")";
			}
			TextView tUser = v.findViewById(R.id.tv_resumeuser);
			tUser.setText(user);

			TextView tSpecs = v.findViewById(R.id.tv_resumespecs);

			JSONObject specsJson = dataSpecies.getJSONObject(AddAvistF3SpeciesFragment.DATA_KEY_SPECS);
			Iterator<String> keys = specsJson.keys();
			LocalDB db = new LocalDB(getActivity());
			String specsArray = "";
			// Only keys whose value is true are looked up. For example, "id_12" becomes id 12, and
			// the name from column 2 is appended; an id with no row is skipped.
			while (keys.hasNext()) {
				String key = keys.next();
				boolean selected = specsJson.getBoolean(key);

				if (selected) {
					Cursor cursorSpecs = db.getSpec(Long.parseLong(key.replace("id_", "")));
					if (cursorSpecs.moveToFirst()) {
						if (specsArray.length() > 0) {
							specsArray += ", ";
						}
						specsArray += cursorSpecs.getString(2);
					}
					cursorSpecs.close();
				}
			}
			db.close();
			tSpecs.setText(specsArray);

			TextView tvnavist = v.findViewById(R.id.tv_resumecounts);
			// The stored count value is turned into its label and inserted into the resume_navists
			// string.
			String labelNAvist = GelAvistaData.getLabelForNAvist(dataNavisObs.getInt(AddAvistF4NAvistObsFragment.DATA_KEY_NAVISTS));
			tvnavist.setText(getString(R.string.resume_navists, labelNAvist));

			LinearLayout llpics = v.findViewById(R.id.ll_resumepics);
			llpics.removeAllViews();

			// Null photo entries are skipped, and each preview hides its delete button.
			for (Bitmap bitmap : dataPhotos) {
				if (bitmap != null) {
					View vpic = getLayoutInflater().inflate(R.layout.inflate_attach_item, llpics, false);
					((ImageView) vpic.findViewById(R.id.iv_pic)).setImageBitmap(bitmap);
					vpic.findViewById(R.id.ib_delete).setVisibility(View.GONE);
					llpics.addView(vpic);
				}
			}

		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
		return v;
	}

	@Override
	public ArrayList<Bitmap> getFragBitmaps() {
		return null;
	}

	@Override
	public String getFragID() {
		// Returns null rather than one of the FRAG_TYPE ids that key the sections read in init.
		return null;
	}

	@Override
	public void init(JSONObject data, ArrayList<Bitmap> fotos) {
		try {
			dataSpecies = data.getJSONObject(FRAG_TYPE_SPECIES);
			dataBasic = data.getJSONObject(FRAG_TYPE_BASICINFO);
			dataNavisObs = data.getJSONObject(FRAG_TYPE_NAVISTSOBS);
			dataPhotos = fotos;
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
	}

	@Override
	public JSONObject getFragData(boolean check_mandatory) {
		JSONObject data = new JSONObject();
		try {
			// Only the consent checkbox is saved; check_mandatory is ignored.
			data.put(DATA_KEY_ATTACHCONSENT, _cb_consent.isChecked());
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
		return data;
	}
}
