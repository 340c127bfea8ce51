/*
 * Lays out a fixed-layout article at one scale, chosen so the article's width matches the view's
 * width, for vertical scrolling without paging. layoutTiles works out that scale and writes each
 * tile's scaled bounds into the matching entry of _tileRects. It then sets the content height to
 * the lowest scaled tile bottom. scrollToArticleOffset and getArticleOffset convert between
 * article units and view pixels with the same scale, so both rely on layoutTiles having run first.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.graphics.Rect;

import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Tile;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * Shows an article that is not fitted to the screen (a PDF article, typically) scaled so its width
 * fills the view, its tiles one below the other where the article places them, scrolling freely
 * from top to bottom.
 */
public class PdfFitWidthArticleContentViewController extends FixedLayoutArticleContentViewController {

    public PdfFitWidthArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext,
                                                   int distanceFromFocusArticle, SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        // The boolean passed on is true only for the article at distance zero from the focused
        // one.
        super(collectionContext, contentContext, distanceFromFocusArticle, distanceFromFocusArticle == 0, signalFactory,
                collectionEvents, articleEvents);
    }

    /**
     * One scale for the whole article: the view's width over the article's.
     */
    @Override
    protected void layoutTiles() {
        // The width comes from the article's own dimensions when they are valid, otherwise from
        // the rightmost tile edge. With neither, it stays 0 and the scale falls back to 1.
        int articleWidth = 0;
        Dimension articleDimensions = _article.getDimensions();
        if (articleDimensions != null && articleDimensions.isValid()) {
            articleWidth = articleDimensions.width;
        } else {
            for (Rect rect : tileBounds()) {
                articleWidth = Math.max(articleWidth, rect.right);
            }
        }
        // For example, a view 1080 wide showing an article 540 wide gives a scale of 2.
        _baseScale = articleWidth > 0 ? (float) _viewDimension.width / articleWidth : 1f;
        DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s fits width at scale %f", _article.getName(), _baseScale);

        int i = 0;
        int bottom = 0;
        for (Rect bounds : tileBounds()) {
            // Tiles and _tileRects are paired by index in getTiles order, so _tileRects must hold
            // at least as many entries as there are tiles.
            Rect rect = _tileRects.get(i++);
            rect.set(Math.round(bounds.left * _baseScale), Math.round(bounds.top * _baseScale),
                    Math.round(bounds.right * _baseScale), Math.round(bounds.bottom * _baseScale));
            bottom = Math.max(bottom, rect.bottom);
        }
        setContentSize(_viewDimension.width, bottom);
    }

    private Rect[] tileBounds() {
        Rect[] bounds = new Rect[_article.getTiles().size()];
        int i = 0;
        for (Tile tile : _article.getTiles()) {
            bounds[i++] = tile.bounds;
        }
        return bounds;
    }

    @Override
    protected boolean isHorizontal() {
        return false;
    }

    @Override
    protected boolean isPaged() {
        return false;
    }

    @Override
    protected void scrollToArticleOffset(int articleOffset) {
        // At scale 2, offset 100 in article units scrolls to content pixel 200.
        _scrollView.scrollToContentPoint(0, Math.round(articleOffset * _baseScale));
    }

    @Override
    protected int getArticleOffset() {
        // At scale 2, a viewport top of 201 reads back as round(100.5), which is 101.
        return Math.round(_scrollView.getViewport().top / _baseScale);
    }
}
