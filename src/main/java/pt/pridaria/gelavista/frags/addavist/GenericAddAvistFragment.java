/*
 * Abstract base for form fragments. A subclass builds its view in createView and receives existing
 * JSON data and preloaded bitmaps through init. It hands its input back as a JSONObject from
 * getFragData and a bitmap list from getFragBitmaps. getFragData takes an ignore_emptymand flag
 * and may throw MandotoryFieldIsEmptyException. The four string constants are available as type
 * identifiers alongside getFragID.
 */
package pt.pridaria.gelavista.frags.addavist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class GenericAddAvistFragment extends Fragment {

    public final static String FRAG_TYPE_SPECIES="specs";
    public final static String FRAG_TYPE_BASICINFO="basic";
    public final static String FRAG_TYPE_PHOTOS="photos";
    public final static String FRAG_TYPE_NAVISTSOBS="navisobs";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = createView(inflater,container);

        // The options menu is switched off, so none of these fragments adds items to the host's
        // toolbar.
        setHasOptionsMenu(false);
        return root;
    }

    protected abstract View createView(@NonNull LayoutInflater inflater, ViewGroup container);

    public abstract String getFragID();
    public abstract void init(@Nullable JSONObject navistal_obs_data, final ArrayList<Bitmap> preload_photos);
    public abstract JSONObject getFragData(final boolean ignore_emptymand)throws MandotoryFieldIsEmptyException;
    public abstract ArrayList<Bitmap> getFragBitmaps();

    /**
     * The Snackbar is anchored on parent_view and shown briefly; msg_id must be a string resource.
     */
    void showMandatoryFieldsMsg(final View parent_view, @StringRes int msg_id){
        Snackbar.make(parent_view,msg_id,Snackbar.LENGTH_SHORT).show();
    }

    /**
     * requireActivity and requireView throw IllegalStateException when the fragment is detached or
     * has no view, so call this only while the view exists.
     */
    void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
    }

    public static class MandotoryFieldIsEmptyException extends Exception{
        /**
         * The message is the same fixed text for every instance, since the class defines no
         * constructor that takes one.
         */
        @Override
        public String getMessage() {
            return "Mandotory field is empty!!!!!!!!";
        }
    }

}
