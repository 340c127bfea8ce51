package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * A still image, raster or PDF, with an optional low-resolution thumbnail shown while it loads.
 */
public class ImageOverlay extends Overlay
{
	/**
	 * Either a raster image or a PDF page, since the class covers both.
	 */
	public Asset asset;

	public Asset thumbnail;

	public ImageOverlay(String id)
	{
		super(id);
	}
}
