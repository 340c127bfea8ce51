package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames shown one after another, played or turned by a swipe (as in a 360-degree view).
 */
public class ImageSequenceOverlay extends Overlay
{
	/**
	 * Frames in play order.
	 */
	public final List<Asset> assets = new ArrayList<Asset>();

	public boolean autoStart = false;

	/**
	 * Milliseconds before an auto start.
	 */
	public int autoStartDelay = 0;

	/**
	 * At the default of 12, each frame shows for about 83 ms.
	 */
	public int framesPerSecond = 12;

	/**
	 * Passes through the frames when playing; negative plays until stopped.
	 */
	public int loopCount = 1;

	public boolean swipeEnabled = true;

	public boolean tapToPlayPause = false;

	public ImageSequenceOverlay(String id)
	{
		super(id);
	}
}
