/*
 * Lets an object hand out this package's own gesture listener on request.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

public interface HasOnGestureListener {
	OnGestureListener getOnGestureListener();
}
