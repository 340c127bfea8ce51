package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;

/**
 * One entry of an article's content stack, as read: a page of the article, from which one tile is
 * made.
 */
public class ContentStackAsset
{
	/**
	 * The path as written; a PDF page is the file's path with #page appended, as pages.pdf#2.
	 */
	public String source;

	/**
	 * Matches AssetType.fromString, which maps a missing type to RASTER.
	 */
	public AssetType type = AssetType.RASTER;

	public Dimension size;

	public String thumbnailSource;

	public String scrubberSource;
}
