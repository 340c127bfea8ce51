package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

/**
 * A bitmap image file (PNG, JPEG).
 */
public class RasterAsset extends Asset
{
	/**
	 * Only the declared size is kept; the file is not read here.
	 */
	public RasterAsset(Uri uri, String source, Dimension size)
	{
		super(uri, source, size);
	}
}
