/*
 * ViewPager adapter that shows one picture per page. Each array element is a picture identifier
 * that GelAvistaAPI turns into a URL, and Picasso loads it. instantiateItem inflates the page,
 * adds it to the container and returns the view itself as the page key. isViewFromObject therefore
 * matches by identity, and destroyItem can cast the key back to a View to remove it.
 */
package pt.pridaria.gelavista.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;

public class MyImgCarrouselAdapter
        extends PagerAdapter {
    /**
     * Pageradapter for images
     */

    private final JSONArray _picsRes;
    private final LayoutInflater _mLayoutInflater;

    public MyImgCarrouselAdapter(Context context, JSONArray pics_res) {
        this._mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._picsRes = pics_res;
    }

    @Override
    public int getCount() {
        return _picsRes.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = _mLayoutInflater.inflate(R.layout.pageadapter_pics_item, container, false);

        /*---Load image if available---*/
        ImageView imageView = itemView.findViewById(R.id.iv_pic);
        try {
            // If reading the element throws, the page is still added, but its image is left empty.
            Picasso.get().load(GelAvistaAPI.getPicURL(_picsRes.getString(position))).into(imageView);
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(), e);
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
