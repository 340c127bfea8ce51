/*
 * Holds the data for one tile: its index, content asset, dimensions, bounds rectangle and two
 * thumbnail assets, all fixed by the constructor. Only the overlays list can change after
 * construction.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;

public class Tile {
	public final int index;
	public final Asset content;
	public final Dimension dimensions;
	public final Rect bounds;
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;
	/**
	 * Starts empty and is not filled by the constructor; callers add overlays to it afterwards.
	 */
	public final List<Overlay> overlays = new ArrayList<Overlay>();
	public Tile(int index, Asset content, Dimension dimensions, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
		this.index = index;
		this.content = content;
		this.dimensions = dimensions;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
}
