/*
 * Text view using the font at the asset path in R.string.regular. Each constructor creates a fresh
 * Typeface from assets unless the view is in edit mode, and the stored context only reads that
 * path.
 */
package com.quarato.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quarato.R;

public class TextViewRegular extends AppCompatTextView {
    private Context c;

    public TextViewRegular(Context context) {
        super(context);
        if (!isInEditMode()) {
            c = context;
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), c.getString(R.string.regular)));
        }
    }

    /**
     * Used for XML inflation. A RuntimeException while loading the font is printed and the default
     * typeface stays, whereas the other two constructors throw it.
     */
    public TextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            c = context;
            try {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.regular)));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public TextViewRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            c = context;
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), c.getString(R.string.regular)));
        }
    }
}
