// Stand-in for the astickyheader library: the layout of a section header cell.
package dev.dworks.libs.astickyheader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HeaderLayout extends FrameLayout {
    public HeaderLayout(Context context, AttributeSet attrs) { super(context, attrs); }
}
