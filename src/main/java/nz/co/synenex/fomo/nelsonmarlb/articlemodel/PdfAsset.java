package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.net.Uri;

import com.adobe.mupdf.LinkInfo;

/**
 * One page of a PDF file. size is the page's crop box; the scaling behaviour and justifications
 * place that crop box within the window it is drawn in.
 */
public class PdfAsset extends Asset
{
	/**
	 * Zero-based page of the file.
	 */
	public final int pageIndex;

	/**
	 * By default the whole crop box is fitted, keeping its aspect ratio, and centred both ways.
	 */
	public ScalingBehavior scalingBehavior = ScalingBehavior.ISOMORPHIC;

	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;

	public VerticalJustification verticalJustification = VerticalJustification.CENTER;

	/**
	 * The page's links, in page coordinates. Null until the renderer has opened the page.
	 */
	public LinkInfo[] hyperLinks;

	/**
	 * size is the crop box of page pageIndex only, not of the whole file.
	 */
	public PdfAsset(Uri uri, String source, Dimension size, int pageIndex)
	{
		super(uri, source, size);
		this.pageIndex = pageIndex;
	}
}
