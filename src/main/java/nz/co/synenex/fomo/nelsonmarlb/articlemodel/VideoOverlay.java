package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

/**
 * A video: source is the manifest path of a local file or a web address; uri is what the player
 * opens.
 */
public class VideoOverlay extends Overlay
{
	public String source;

	public Uri uri;

	public boolean autoStart = false;

	/**
	 * Milliseconds before an auto start.
	 */
	public int autoStartDelay = 0;

	/**
	 * When false, the reader cannot pause the video once it plays.
	 */
	public boolean allowPause = true;

	/**
	 * Plays within the page; otherwise it opens full screen.
	 */
	public boolean playInContext = true;

	public boolean showControlsByDefault = false;

	public VideoOverlay(String id)
	{
		super(id);
	}
}
