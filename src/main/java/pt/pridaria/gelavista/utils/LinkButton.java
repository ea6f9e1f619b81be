/*
 * Shows a button whose whole text is underlined so it looks like a link. It overrides the
 * two-argument setText that TextView routes text through and wraps each text in a SpannableString
 * with one UnderlineSpan before handing it to the superclass.
 */
package pt.pridaria.gelavista.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class LinkButton extends AppCompatButton
{
    public LinkButton(Context ctx)
    {
        super(ctx);
    }

    public LinkButton(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    public LinkButton(Context ctx, AttributeSet attrs, int defStyleAttr)
    {
        super(ctx, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        SpannableString content = new SpannableString(text);
        // The span covers index 0 to the full length, so an empty text gets an empty span and no
        // underline.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        super.setText(content, type);
    }

}
