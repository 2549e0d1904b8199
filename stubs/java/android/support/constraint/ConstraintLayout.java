// Stand-in for the support library's android.support.constraint.ConstraintLayout (no registry here
// serves the support library). A small replacement that honours only Guideline percents: every
// other child fills the box between the outermost horizontal guidelines (top, bottom) and the
// outermost vertical ones (left, right); with none of an orientation, the parent's edges.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int[] box = box(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean line = child instanceof Guideline;
            // Unlike the library, children's own layout_width and layout_height are ignored;
            // guidelines are measured to zero size.
            child.measure(MeasureSpec.makeMeasureSpec(line ? 0 : box[2] - box[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(line ? 0 : box[3] - box[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int[] box = box(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Guideline) {
                Guideline g = (Guideline) child;
                int x = g.isHorizontal() ? 0 : Math.round(width * g.getPercent());
                int y = g.isHorizontal() ? Math.round(height * g.getPercent()) : 0;
                child.layout(x, y, x, y);
            } else {
                child.layout(box[0], box[1], box[2], box[3]);
            }
        }
    }

    /** left, top, right, bottom in pixels, from the guidelines' percents. */
    private int[] box(int width, int height) {
        float left = 1f, top = 1f, right = 0f, bottom = 0f;
        boolean vertical = false, horizontal = false;
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof Guideline)) continue;
            Guideline g = (Guideline) getChildAt(i);
            float p = g.getPercent();
            if (g.isHorizontal()) {
                horizontal = true;
                top = Math.min(top, p);
                bottom = Math.max(bottom, p);
            } else {
                vertical = true;
                left = Math.min(left, p);
                right = Math.max(right, p);
            }
        }
        if (!horizontal) { top = 0f; bottom = 1f; }
        if (!vertical) { left = 0f; right = 1f; }
        return new int[]{Math.round(width * left), Math.round(height * top),
                Math.round(width * right), Math.round(height * bottom)};
    }
}
