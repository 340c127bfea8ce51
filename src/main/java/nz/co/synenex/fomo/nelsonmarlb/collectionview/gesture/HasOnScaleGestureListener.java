/*
 * Lets an object hand out a platform scale-gesture listener on request.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
	ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
