package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A sound with a play/pause control: playAssets are the images of the control while it offers to
 * play, pauseAssets while it offers to pause (while sounding).
 */
public class AudioOverlay extends Overlay
{
	public String source;

	public Uri uri;

	public boolean autoStart = false;

	/**
	 * Milliseconds before an auto start.
	 */
	public int autoStartDelay = 0;

	/**
	 * Final and created empty, so parsers add to these lists and never find them null.
	 */
	public final List<Asset> playAssets = new ArrayList<Asset>();

	public final List<Asset> pauseAssets = new ArrayList<Asset>();

	public AudioOverlay(String id)
	{
		super(id);
	}
}
