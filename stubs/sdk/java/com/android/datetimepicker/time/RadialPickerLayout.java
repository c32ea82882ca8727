// Stand-in for the datetimepicker library: the clock-face view type named by OnTimeSetListener.
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context, AttributeSet attrs) { super(context, attrs); }
}
