/*
 * Mutable holder for one overlay asset's id, source, tag, size and type, which defaults to RASTER.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;

class OverlayAsset
{

	public String id;

	public String source;

	public AssetType type = AssetType.RASTER;

	public String tag;

	public Dimension size;

}
