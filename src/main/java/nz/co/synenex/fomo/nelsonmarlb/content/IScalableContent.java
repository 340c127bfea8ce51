package nz.co.synenex.fomo.nelsonmarlb.content;

import android.graphics.Rect;

/**
 * Content that can be magnified. The displayed scale is the requested factor times the minimum
 * factor. For example, a request of 2 with a minimum of 0.5 displays at 1.0, and 0 keeps the
 * current factor.
 */
public interface IScalableContent
{
    /**
     * Sets a scaling factor for scrollable content, the actual display factor will be requested
     * scalingFactor x minimum scaling factor. A scalingFactor of 0 will maintain the previous (unchanged) scaling factor.
     * A scalingOffset of 0 will maintain the previous (unchanged) scaling offset.
     * @param scalingFactor A number equal to or greater than 1 indicating the level of magnification required of the content.
     * @param scalingOffset A point along an axis based on viewport 1<y<height or 1<x<width of the content which will be lined up with the top or left of the viewport when scaled onscreen.
     * @param viewport the position of the viewport, if null, the previous viewport or the default viewport position (0,0 as the top left origin) will be used as a basis to scale content
     */
    void setScalingFactor(float scalingFactor, float scalingOffset, Rect viewport, boolean animate);

    /**
     * set the viewport as a hint for when the content knows (such as fixed position content covering an area on screen) when rendering at a particular scaling
     * @param viewport the Rect representing the viewport to set, or null to clear/revert
     * @param animate whether to animate change from the old viewport to the new one
     */
    void setViewportWhenScaled(Rect viewport, boolean animate);
}
