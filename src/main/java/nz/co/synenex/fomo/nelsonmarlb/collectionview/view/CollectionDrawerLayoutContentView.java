package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CollectionDrawerLayoutContentView extends FrameLayout {

    public CollectionDrawerLayoutContentView(Context context) {
       super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lets each visible child add its accessibility children to the specified
     * {@link ArrayList outChildren}, starting with the last child.
     *
     * @param outChildren the list that receives the children
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> outChildren) {
        final int childrenCount = getChildCount();
        // Children are walked from last to first, so the topmost visible child is reported before
        // those beneath it; invisible and gone children are skipped entirely.
        for (int i = childrenCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                child.addChildrenForAccessibility(outChildren);
            }
        }
    }

}
