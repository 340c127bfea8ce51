package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

/**
 * A file an article shows. source is the path as the manifest lists it, relative to the content
 * root, so it matches the manifest's resource keys; uri is the same file on local storage.
 */
public abstract class Asset
{
	public final Uri uri;

	public final String source;

	/**
	 * The declared size in pixels.
	 */
	public final Dimension size;

	/**
	 * All fields are final, so an asset never changes after construction.
	 */
	protected Asset(Uri uri, String source, Dimension size)
	{
		this.uri = uri;
		this.source = source;
		this.size = size;
	}

	@Override
	public String toString()
	{
		// For example "RasterAsset(images/a.png, 1024x768)".
		return getClass().getSimpleName() + "(" + source + ", " + size + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
