package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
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
}
