package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The video controls of FullscreenVideoActivity, laid out by activity_fullscreen_video; they work
 * as the inline controls do.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {

    /**
     * Only the inflation constructor, since the layout creates these controls.
     */
    public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
