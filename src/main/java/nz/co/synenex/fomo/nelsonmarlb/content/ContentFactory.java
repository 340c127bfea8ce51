/*
 * Turns a tile's content into a layered CrossfadeView whose layers each get their renderer from
 * RendererFactory and share the injected SignalFactory. contentForTile checks the type of the
 * tile's content and picks a path. A raster asset gets an optional thumbnail background and a
 * foreground. A PDF asset gets a background, a foreground and a viewport layer, each scaled by a
 * factor taken from the article's layout mode. HTML content takes a separate entry point that
 * builds an HtmlAssetView directly.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import android.graphics.Rect;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.RasterAsset;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Tile;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

@Singleton
public class ContentFactory {

    @Inject
    RendererFactory _rendererFactory;
    @Inject
    SignalFactory _signalFactory;

    @Inject
    public ContentFactory() {}

    /**
     * Uses sub-page index 0 and a null region, so a PDF tile renders its whole page rather than a
     * cropped part.
     */
    public CrossfadeView contentForTile(CollectionContext context, Article article, Tile tile,
                                        float anchorScale) {
        return contentForTile(context, article, tile, 0, null, anchorScale);
    }

    public CrossfadeView contentForTile(CollectionContext collectionContext, Article article,
                                        Tile tile, int subPageIndex, Rect subPageRegion,
                                        float anchorScale) {
        // Stays null when the tile is null or its content is neither a RasterAsset nor a PdfAsset,
        // so callers must handle a null view.
        CrossfadeView view = null;

        if (tile != null) {
            RasterAsset browseThumb = null;
            // Only a raster browse thumbnail is used; any other thumbnail type leaves browseThumb
            // null, so no thumbnail background is built.
            if (tile.browseThumbnail instanceof RasterAsset) {
                browseThumb = (RasterAsset) tile.browseThumbnail;
            }
            if (tile.content instanceof RasterAsset) {
                view = contentForRasterAsset(collectionContext, (RasterAsset) tile.content,
                        browseThumb, anchorScale);
            } else if (tile.content instanceof PdfAsset) {
                view = contentForPdfAsset(collectionContext, article, tile, browseThumb,
                        subPageRegion, anchorScale);
            }
        }

        return view;
    }

    /**
     * Raster tiles render at scale 1 with no viewport layer; with a null thumbnail the background
     * layer is also null.
     */
    private CrossfadeView contentForRasterAsset(CollectionContext collectionContext, RasterAsset content, RasterAsset thumbnail, float anchorScale) {
        AssetView view, bg = null;
        if (thumbnail != null) {
            bg = new AssetView(collectionContext, thumbnail, _rendererFactory.rendererForAsset(thumbnail), LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, 1f, _signalFactory);
        }
        view = new AssetView(collectionContext, content, _rendererFactory.rendererForAsset(content), LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, 1f, _signalFactory);
        return new CrossfadeView(collectionContext.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, bg, view, null, _signalFactory, -1);
    }

    private CrossfadeView contentForPdfAsset(CollectionContext context, Article article,
                                             Tile tile, RasterAsset thumbnail, Rect subPageRegion,
                                             float anchorScale) {
        PdfAsset content = (PdfAsset) tile.content;
        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s", content.uri, thumbnail == null ? null : thumbnail.uri, subPageRegion);

        AssetView bg;
        AssetView view;
        AssetView viewport;

        // Turns the integer widths into floats before dividing, so the ratio is not truncated.
        // Example: fit-to-screen with bounds width 512 and tile width 1024 gives 0.5; otherwise an
        // article width of 768 over a tile width of 1024 gives 0.75.
        Dimension articleDimensions = article.getDimensions();
        float scalingFactorAdjuster;
        if (article.isFitToScreen()) {
            // Fit to screen: scale by the tile's current bounds
            scalingFactorAdjuster =  ((float) tile.bounds.width() / (float) tile.dimensions.width);
        } else {
            // Otherwise scale by the article's dimensions
            scalingFactorAdjuster = ((float) articleDimensions.width / (float) tile.dimensions.width);
        }
        // A zero result, for example from tile bounds of zero width, is replaced by 1 so the
        // layers below never get a zero scale.
        if (0 == scalingFactorAdjuster) {
            scalingFactorAdjuster = 1f;
            DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Scaling factor adjuster was calculated to be 0 for %s", content.uri);
        }

        // With a sub-page region, the background is a low-resolution render of the same PDF region
        // at one eighth of the adjuster (0.5 becomes 0.0625), and any thumbnail is ignored.
        if (subPageRegion != null) {
            bg = new AssetView(context, content,  _rendererFactory.rendererForPdfAsset(content, false, subPageRegion), LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, scalingFactorAdjuster / 8F, _signalFactory);
        } else {
            // Without a region, the thumbnail (if any) is the background at the full adjuster;
            // with no thumbnail there is no background.
            bg = (thumbnail == null) ? null : new AssetView(context, thumbnail, _rendererFactory.rendererForAsset(thumbnail), LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, scalingFactorAdjuster, _signalFactory);
        }

        // Fit to screen uses a plain asset view; otherwise a pdf asset view
        if (article.isFitToScreen()) {
            view = new AssetView(context, content, _rendererFactory.rendererForPdfAsset(content, false, subPageRegion), LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, scalingFactorAdjuster, _signalFactory);
        } else {
            // The cast requires rendererForPdfAsset to return a PdfAssetRenderer when the article
            // is not fit to screen; any other renderer type throws ClassCastException here.
            view = new PdfAssetView(context, content, (PdfAssetRenderer) _rendererFactory.rendererForPdfAsset(content, false, subPageRegion), LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, scalingFactorAdjuster, _signalFactory);
        }

        // Every PDF tile gets this viewport layer, whose renderer is requested with the flag set
        // to true, unlike the background and foreground.
        viewport = new AssetView(context, content, _rendererFactory.rendererForPdfAsset(content, true, subPageRegion), LoadPriority.ContentType.TILE_VIEWPORT, anchorScale, scalingFactorAdjuster, _signalFactory);

        return new CrossfadeView(context.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, bg, view, viewport, _signalFactory, -1);
    }

    /**
     * HTML content needs no renderer; the view is built from the URI together with the named
     * anchor fetched through getAndResetNamedAnchor when the view is created.
     */
    public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext, DynamicContentContext contentContext, Uri uri, boolean isMigrated) {
        DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
        return new HtmlAssetView(collectionContext, contentContext, uri, LoadPriority.ContentType.TILE_FOREGROUND, contentContext.getDynamicContent().getAndResetNamedAnchor(), _signalFactory, isMigrated);
    }
}
