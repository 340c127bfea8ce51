package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

/**
 * A tappable area that opens uri, with optional images for its up (normal) and down (pressed)
 * states. The state images take the overlay's bounds as their size.
 */
public class HyperlinkOverlay extends Overlay
{
	public Uri uri;

	public boolean requestNavigationConfirmation = false;

	public boolean openInApplication = false;

	/**
	 * The up-state and down-state images are each kept as a uri and source pair, as in Asset,
	 * rather than as an Asset.
	 */
	public Uri upStateAssetUri;

	public String upStateAssetSource;

	public Uri downStateAssetUri;

	public String downStateAssetSource;

	public HyperlinkOverlay(String id)
	{
		super(id);
	}
}
