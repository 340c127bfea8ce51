/*
 * Keeps an arbitrary object per overlay, to be fetched back later by the same overlay.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;

public interface IOverlayDataStore
{
	void storeDataForOverlay(Overlay overlay, Object data);
	Object retrieveDataForOverlay(Overlay overlay);
}
