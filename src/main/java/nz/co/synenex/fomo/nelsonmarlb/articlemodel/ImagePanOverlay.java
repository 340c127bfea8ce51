package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.graphics.Point;

/**
 * An image larger than the overlay's bounds that the reader pans and zooms.
 */
public class ImagePanOverlay extends Overlay
{
	/**
	 * The full image. The reader pans over its size, not over bounds.
	 */
	public Asset asset;

	/**
	 * The image point shown at the overlay's top left at first.
	 */
	public Point initialOffset = new Point(0, 0);

	public ImagePanOverlay(String id)
	{
		super(id);
	}
}
