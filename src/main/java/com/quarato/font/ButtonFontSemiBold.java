/*
 * Button drawn in the font whose asset path is in R.string.semibold. Each constructor loads a new
 * Typeface from assets unless the view is in edit mode, and the context field is only read to look
 * up that path.
 */
package com.quarato.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.quarato.R;

public class ButtonFontSemiBold extends AppCompatButton {
    private Context c;

    public ButtonFontSemiBold(Context context) {
        super(context);
        if (!isInEditMode()) {
            c = context;
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), c.getString(R.string.semibold)));
        }
    }

    /**
     * The inflation constructor prints a RuntimeException from font loading and keeps the default
     * typeface. The other constructors do not catch it.
     */
    public ButtonFontSemiBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            c = context;
            try {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.semibold)));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public ButtonFontSemiBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            c = context;
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), c.getString(R.string.semibold)));
        }
    }
}
