// Stand-in for DropDownView: a plain View (the app only declares a field of this type).
package com.asksira.dropdownview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DropDownView extends View {
    public DropDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
