/*
 * Content that renders an overlay, exposing both the overlay model it shows and its dynamic
 * content context.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;

public interface IOverlayView extends IContent
{
	Overlay getData();
	DynamicContentContext getContentContext();
}
