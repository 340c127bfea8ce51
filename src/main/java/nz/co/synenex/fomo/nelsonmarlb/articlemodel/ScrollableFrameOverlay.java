package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of the overlay's bounds that scrolls over content of contentSize; the child overlays
 * are placed in content coordinates.
 */
public class ScrollableFrameOverlay extends Overlay
{
	public final List<Overlay> children = new ArrayList<Overlay>();

	/**
	 * The content is scrollable by the amount it exceeds the bounds. For example, content 2000
	 * high in a frame 500 high scrolls 1500.
	 */
	public Dimension contentSize;

	/**
	 * The content point shown at the frame's top left at first.
	 */
	public Point initialOffset = new Point(0, 0);

	public ScrollableFrameOverlay(String id)
	{
		super(id);
	}
}
