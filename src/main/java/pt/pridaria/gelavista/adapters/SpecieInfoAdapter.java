/*
 * Cursor-backed list adapter for species rows. newView inflates a row and stores a holder in its
 * tag. bindView reads the name from column 2 and loads the first picture of the JSON array in
 * column 5. getItemId reports column 1 as the row id, so the cursor's column order must keep these
 * positions.
 */
package pt.pridaria.gelavista.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;

public class SpecieInfoAdapter extends CursorAdapter {
    /**
     * Cursor Adapter for the specs items
     */

    private final Context _ctx;

    public SpecieInfoAdapter(Context context, Cursor c) {
        // The true argument is CursorAdapter's autoRequery flag.
        super(context, c, true);
        _ctx = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Get the layout inflater service
        LayoutInflater inflater = LayoutInflater.from(_ctx);

        // Inflate the layout for each list view item
        View view = inflater.inflate(R.layout.adapter_speci_item, parent, false);

        // Set up the view holder pattern to reduce the number of findViewIds
        ItemViewHolder holder = new ItemViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Get the view holder
        ItemViewHolder holder = (ItemViewHolder) view.getTag();

        holder.tv_item_name.setText(cursor.getString(2));
        try {
            // Column 5 must hold a JSON array text of picture identifiers; only element 0 is
            // shown.
            JSONArray pics_res = new JSONArray(cursor.getString(5));
            if (pics_res.length() > 0) {
                Picasso.get().load(GelAvistaAPI.getPicURL(pics_res.getString(0))).into(holder.iv_item_pic);
            } else {
                // Clears the image so a recycled row does not keep a previous species' picture
                // when this one has none or its JSON fails to parse.
                holder.iv_item_pic.setImageResource(0);
            }
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(), e);
            holder.iv_item_pic.setImageResource(0);
        }
    }

    @Override
    public long getItemId(int position) {
        Cursor c = this.getCursor();
        // moveToPosition moves the adapter's own cursor. Positions it cannot reach, such as past
        // the end, yield -1 instead of throwing.
        if (c.moveToPosition(position)) {
            return c.getLong(1);
        } else {
            return -1;
        }
    }

    /*---view holder---*/
    private static class ItemViewHolder {
        TextView tv_item_name;
        ImageView iv_item_pic;

        ItemViewHolder(View view) {
            /*---link components---*/
            tv_item_name = view.findViewById(R.id.tv_name);
            iv_item_pic = view.findViewById(R.id.iv_pic);
        }
    }
}
