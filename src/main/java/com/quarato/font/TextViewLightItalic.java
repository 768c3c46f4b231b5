/*
 * Text view drawn in the font whose asset path is R.string.light_italic. Each constructor loads a
 * fresh Typeface from assets unless in edit mode, and the stored context is used only to fetch
 * that path.
 */
package com.quarato.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quarato.R;

public class TextViewLightItalic extends AppCompatTextView {
    private Context c;

    public TextViewLightItalic(Context context) {
        super(context);
        if (!isInEditMode()) {
            c = context;
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), c.getString(R.string.light_italic)));
        }
    }

    /**
     * The XML inflation constructor catches a RuntimeException from loading the font, prints it
     * and keeps the default typeface. The other two constructors do not catch it.
     */
    public TextViewLightItalic(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            c = context;
            try {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.light_italic)));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public TextViewLightItalic(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            c = context;
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), c.getString(R.string.light_italic)));
        }
    }
}
