/*
 * Lets an object hand out a platform double-tap listener on request.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {
	GestureDetector.OnDoubleTapListener getOnDoubleTapListener ();
}
