/*
 * Lets an object report its own visibility flag through actingVisible.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

public interface VisibilityOverrider {
	boolean actingVisible ();
}
