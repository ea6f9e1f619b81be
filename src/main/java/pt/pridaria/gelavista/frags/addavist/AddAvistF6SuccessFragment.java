/*
 * Shows a fixed success layout with no inputs. It holds no state, so init does nothing and it
 * returns null for its id, data and bitmaps.
 */
package pt.pridaria.gelavista.frags.addavist;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.pridaria.gelavista.R;

public class AddAvistF6SuccessFragment extends GenericAddAvistFragment {

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_addavist_form6_success, container, false);
	}

	@Override
	public ArrayList<Bitmap> getFragBitmaps() {
		return null;
	}

	@Override
	public String getFragID() {
		return null;
	}

	@Override
	public JSONObject getFragData(boolean check_mandatory) {
		// Returns null rather than an empty object, so this step adds no data section.
		return null;
	}

	@Override
	public void init(JSONObject data, ArrayList<Bitmap> fotos) {

	}
}
