/*
 * Binds sighting-history entries, held in a JSONArray, to RecyclerView rows. Each element is an
 * object with a millisecond timestamp "d", a place "l", a species array "sps" whose inner arrays
 * hold a name at index 0, and a count code "na" that GelAvistaData turns into a label. addItens
 * appends a further page to the same array and notifies only the inserted range, so rows already
 * shown are not rebound.
 */
package pt.pridaria.gelavista.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.utils.GelAvistaData;

public class AvistsHistAdapter extends RecyclerView.Adapter<AvistsHistAdapter.ItemViewHolder> {

    /**
     * Recycler Adapter for the sightings history items
     */

    /*---GLOBAL VARS---*/
    JSONArray itens;

    /*---CONSTRUCTORS---*/
    public AvistsHistAdapter(JSONArray itens) {
        // The caller's array is kept by reference, so addItens changes that same array.
        this.itens = itens;
    }

    /*---LINKERS---*/
    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_avisthist_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // A malformed entry is only logged. Fields set before the failure keep their new text, and
        // the rest keep whatever the recycled row showed before.
        try {
            JSONObject map_data = itens.getJSONObject(position);
            holder.tv_resumedate.setText(
                    GGDateTimeUtils.getFormatedDateTime("EEE, d MMM yyyy HH:mm",
                            new Date(map_data.getLong("d"))));
            holder.tv_resumelocal.setText(map_data.getString("l"));
            JSONArray spcs = map_data.getJSONArray("sps");
            StringBuilder sb = new StringBuilder();
            // Every name gets a trailing separator, e.g. [["A"],["B"]] becomes "A, B, ".
            for (int i = 0; i < spcs.length(); i++) {
                sb.append(spcs.getJSONArray(i).getString(0)).append(", ");
            }
            holder.tv_resumespecs.setText(sb.toString());
            holder.tv_resumenspecs.setText(holder.tv_resumenspecs.getContext().getString(
                    R.string.history_navists, GelAvistaData.getLabelForNAvist(map_data.getInt("na"))));
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(), e);
        }
    }

    @Override
    public int getItemCount() {
        return itens.length();
    }

    /*---CUSTOM METHODS---*/
    public void addItens(JSONArray nextPage) {
        // The count is taken before appending and re-read after, so an entry whose getJSONObject
        // throws is skipped without skewing the range. For example, 20 rows plus a 10-entry page
        // notifies (20, 10).
        int old_size = itens.length();
        for (int i = 0; i < nextPage.length(); i++) {
            try {
                itens.put(nextPage.getJSONObject(i));
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(), e);
            }
        }
        notifyItemRangeInserted(old_size, itens.length() - old_size);
    }

    /*---view holder---*/
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_resumedate, tv_resumelocal, tv_resumespecs, tv_resumenspecs;

        ItemViewHolder(View view) {
            super(view);
            /*---link components---*/
            tv_resumedate = view.findViewById(R.id.tv_resumedate);
            tv_resumelocal = view.findViewById(R.id.tv_resumelocal);
            tv_resumespecs = view.findViewById(R.id.tv_resumespecs);
            tv_resumenspecs = view.findViewById(R.id.tv_resumenspecs);
        }
    }
}
