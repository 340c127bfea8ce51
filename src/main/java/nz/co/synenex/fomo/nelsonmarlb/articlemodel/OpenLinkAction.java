package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

/**
 * Opens a link: a web address, a navto/goto address within the publication, or a path into the
 * HTMLResources folder when the uri has no scheme.
 */
public class OpenLinkAction extends BaseOverlayAction
{
	public final Uri uri;

	/**
	 * Ask before leaving the app for a link opened outside it.
	 */
	public final boolean requestConfirmation;

	/**
	 * Show the page within the app rather than handing it to another app.
	 */
	public final boolean openInApp;

	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
	{
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}

	@Override
	public String toString()
	{
		// Shows only the uri, not the flags.
		return "openLink(" + uri + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
