package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

/**
 * A web page shown within the overlay's bounds, local (HTMLResources or the article's folder) or
 * from the web.
 */
public class WebviewOverlay extends Overlay
{
	public Uri uri;

	/**
	 * Unlike the other media overlays, a web view starts by default.
	 */
	public boolean autoStart = true;

	/**
	 * Milliseconds before an auto start.
	 */
	public int autoStartDelay = 0;

	public boolean scaleContentToFit = false;

	public boolean useTransparentBackground = false;

	public boolean userInteractionEnabled = true;

	public WebviewOverlay(String id)
	{
		super(id);
	}
}
