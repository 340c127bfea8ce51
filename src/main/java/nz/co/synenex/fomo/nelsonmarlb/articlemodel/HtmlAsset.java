package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

/**
 * An HTML page shown in a web view, as the single tile of a legacy HTML article.
 */
public class HtmlAsset extends Asset
{
	/**
	 * Adds no fields; only the type marks the file as HTML.
	 */
	public HtmlAsset(Uri uri, String source, Dimension size)
	{
		super(uri, source, size);
	}
}
