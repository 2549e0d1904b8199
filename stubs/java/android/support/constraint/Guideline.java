// Stand-in for the support library's android.support.constraint.Guideline (no registry here serves
// the support library). A small replacement: an invisible line at a percent of its
// ConstraintLayout parent, horizontal (android:orientation="horizontal", a y position) or vertical
// (an x position). Only what this project calls.
package android.support.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Guideline extends View {
    private final int orientation;
    private float percent = 0f;

    public Guideline(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
        orientation = a.getInt(0, LinearLayout.HORIZONTAL);
        a.recycle();
    }

    /** Places the line at ratio (0..1) of the parent's height (horizontal) or width (vertical). */
    public void setGuidelinePercent(float ratio) {
        // Unlike the library, XML guide percents never reach this field.
        percent = ratio;
        requestLayout();
    }

    float getPercent() {
        return percent;
    }

    boolean isHorizontal() {
        return orientation == LinearLayout.HORIZONTAL;
    }
}
