package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view of one collection element (an article or a browse page) inside a CollectionView. It is
 * positioned by its controller through FrameLayout margins and stacks the content, splash screen,
 * paywall and update pill on top of each other.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Content controllers size their view with plain ViewGroup.LayoutParams, also once it is added
     * (HtmlArticleContentViewController.setMaxDimensions): such a child gets FrameLayout params of
     * the same size before it is measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            takeLayoutParams(getChildAt(i));
        }
        // FrameLayout measures each child through MarginLayoutParams, so a child holding plain
        // ViewGroup.LayoutParams would fail the cast without the swap above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The collection view's size change sets them during its layout, after this view was measured:
     * such a child gets FrameLayout params and is measured again at this view's size before it is
     * laid out.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (takeLayoutParams(child)) {
                // Replaced params have not been measured yet, so the child is measured against
                // this view's exact size before super positions it.
                measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), 0,
                        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY), 0);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private boolean takeLayoutParams(View child) {
        // A child whose params already suit FrameLayout is left alone. Only a replacement returns
        // true.
        if (checkLayoutParams(child.getLayoutParams())) {
            return false;
        }
        // The generated params keep the child's width and height.
        child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
        return true;
    }
}
