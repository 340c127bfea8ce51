/*
 * Holds a slideshow overlay's playback and gesture settings with their starting values, plus a
 * layout of display bounds and buttons. Assets are kept in a LinkedHashMap, so iterating them
 * follows the order in which they were added.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import android.graphics.Rect;

import java.util.LinkedHashMap;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;

class SlideshowOverlay extends Overlay
{
	/**
	 * One slideshow button: its target and image ids as strings, its bounds as an Android Rect,
	 * and a flag for stopping.
	 */
	static final class Button
	{

		public String targetId;

		public Rect bounds;

		public String defaultId;

		public String selectedId;

		public boolean stopEnabled;

	}

	static final class Layout
	{
		public Rect displayBounds;

		public List<Button> buttons;

	}

	public boolean crossFadeImages = true;

	public float crossFadeImageDelay = 0.5f;

	public boolean defaultSelected = true;

	public boolean autoStart = false;

	public float autoStartDelay = 0;

	public int loopCount = -1;

	public boolean reverseImageOrder = false;

	public boolean tapEnabled = true;

	public boolean swipeEnabled = true;

	public boolean swipeStop = false;

	public float autoTransitionDuration = 2;

	public boolean autoPlayStopAtLast = false;

	public Layout layout;

	/**
	 * Keyed by string; iteration follows insertion order.
	 */
	public LinkedHashMap<String, Asset> assets;

	public SlideshowOverlay(String id)
	{
		super(id);
	}

}
