/*
 * Builds the species selection UI: horizontal rows made to hold three equal-width buttons, and
 * ToggleButton or Button views inflated from layouts. Each button gets margins, an optional italic
 * font, and a picture chosen by pictureName and showPic, which may load asynchronously through
 * Picasso. Every button is tagged with "id_" plus its identifier so callers can find it later.
 * Static helpers show red error or green success Snackbars.
 */
package pt.pridaria.gelavista.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;

public class UIUtils
{
    private Activity _activity;
    private int _hdpiSIZE;
    private int _marginPX;

    public UIUtils(Activity activity)
    {
        this._activity = activity;
        // Picture size in pixels equals density times 75; at density 2.0 this gives 150 px, which
        // Picasso uses for both width and height.
        this._hdpiSIZE = (int)(activity.getResources().getDisplayMetrics().density * 300.0F / 4.0F);

        // Converts 4 dp to pixels for the button margins, for example 8 px at density 2.0.
        this._marginPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, _activity.getResources().getDisplayMetrics());
    }

    /**
     * With a weight sum of 1 and each button weighted 1/3 by setViewParams, three buttons fill one
     * row at equal widths.
     */
    public LinearLayout buildThreeViewsLine()
    {
        LinearLayout ll = new LinearLayout(this._activity);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setWeightSum(1);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        return ll;
    }

    public ToggleButton buildToggleButton(long identifier, String text, boolean isTextItalic, String pictureName, boolean showPic, boolean isSelected, ViewGroup container)
    {
        ToggleButton tb = (ToggleButton) _activity.getLayoutInflater().inflate(R.layout.inflate_tb_specie_item, container,false);
        // On and off texts are set to the same string so the label stays the same when the button
        // is toggled.
        tb.setTextOff(text);
        tb.setTextOn(text);

        setViewParams(tb, identifier, isTextItalic, pictureName, showPic);
        tb.setChecked(isSelected);

        return tb;
    }

    public Button buildButton(long identifier, String text, boolean isTextItalic, String pictureName, boolean showPic, ViewGroup container)
    {
        Button bt = (Button) _activity.getLayoutInflater().inflate(R.layout.inflate_bt_specie_item, container,false);
        setViewParams(bt, identifier, isTextItalic, pictureName, showPic);
        bt.setText(text);

        return bt;
    }


    private void setViewParams(final Button button, long identifier, boolean isTextItalic, String pictureName, boolean showPic)
    {
        //adicionar params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F / 3.0F);
        params.setMargins(_marginPX, _marginPX, _marginPX, _marginPX);
        button.setLayoutParams(params);

        if(isTextItalic)
        {
            button.setTypeface(button.getTypeface(), Typeface.ITALIC);
        }

        // A null pictureName leaves the inflated layout's drawables unchanged. An empty name with
        // showPic shows the "other species" image. A non-empty name with showPic loads from the
        // server. With showPic false, the empty placeholder is shown.
        if(pictureName != null)
        {
            if(showPic)
            {
                if(pictureName.equals(""))
                {
                //is other species
                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gelspecie_outras, 0, 0);
                }
                else
                {
                    Target target = new Target()
                    {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                        {
                            // The bitmap replaces the top drawable only after loading finishes, so
                            // the button first shows whatever the layout had.
                            if (bitmap != null)
                            {
                                button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(_activity.getResources(), bitmap), null, null);

                                // Compound drawable tint lists need API 23, so older devices show
                                // the picture untinted.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    button.setCompoundDrawableTintList(ContextCompat.getColorStateList(_activity, R.color.selector_button_blank_tint));
                                }
                            }
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable)
                        {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable)
                        {
                        }

                    };
                    // keeps a strong reference so Picasso's weakly held target is not collected
                    button.setTag(R.id.togglebutton_tag_target, target);
                    Picasso.get().load(GelAvistaAPI.getPicURL(pictureName)).resize(_hdpiSIZE, _hdpiSIZE).into(target);
                }
            }
            else
            {
                button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gelspecie_empty, 0, 0);
            }
        }

        // For example, identifier 42 becomes the tag "id_42"; this tag is set whatever the picture
        // branch did.
        button.setTag(R.id.togglebutton_tag_id, "id_" + identifier);
    }

    /**
     * msg is a string resource id. The Snackbar is attached to the coordinator view and shown for
     * the long duration on a red background.
     */
    public static void showError(Context context, View coordinator, int msg)
    {
        Snackbar s = Snackbar.make(coordinator,msg, Snackbar.LENGTH_LONG);

        View snackbar_view = s.getView();
        snackbar_view.setBackgroundColor(ContextCompat.getColor(context,R.color.snackbar_color_red));
        s.show();
    }

    /**
     * Same as showError but with the green background color.
     */
    public static void showSuccess(Context context, View coordinator, int msg)
    {
        Snackbar s = Snackbar.make(coordinator, msg, Snackbar.LENGTH_LONG);
        View snackbar_view = s.getView();
        snackbar_view.setBackgroundColor(ContextCompat.getColor(context,R.color.snackbar_color_green));
        s.show();
    }
}
