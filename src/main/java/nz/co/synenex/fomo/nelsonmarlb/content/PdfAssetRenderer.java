/*
 * Produces bitmaps of a PDF page area for a view that lays the asset out in its own content units.
 * Setters run under the object lock and only store state: scale pair, viewport, window size,
 * declared size, scaling behaviour and justifications. render() must run off the main thread. It
 * snapshots that state, picks the view pixels to draw, maps them back through content units to
 * page points and asks the PdfLibrary to draw them. It wraps the result in a ref-counted bitmap
 * that records where it belongs. On its first render, when the asset has no links yet, it also
 * stores the page links on the asset, converted to content units.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HorizontalJustification;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ScalingBehavior;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VerticalJustification;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.image.RefCountedBitmap;
import nz.co.synenex.fomo.nelsonmarlb.image.RefCountedPdfBitmap;
import nz.co.synenex.fomo.nelsonmarlb.pdf.PdfLibrary;
import nz.co.synenex.fomo.nelsonmarlb.pdf.PdfManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PdfUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.CalledFromWrongThreadException;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.PrioritizedTaskScheduler;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Renders one page of a PDF asset, or a sub-page region of it, through the PdfLibrary. Content
 * coordinates are those of the asset's declared size; the scaling factors give view pixels per
 * content unit. A scalable (viewport) renderer draws only the viewport, in view pixels at the
 * anchor scale, at the current scale, and marks where it goes; the others draw the whole region at
 * the anchor scale, to cover the whole view. With a window size set, the page's crop box is fitted
 * into that window by the scaling behaviour and justifications, and the bitmap marks where it goes.
 */
public class PdfAssetRenderer extends AbstractRenderer {

    private final PdfAsset _asset;
    private final PdfManager _pdfManager;
    private final boolean _scalable;
    private final Rect _subPageRegion;
    private final ThreadUtils _threadUtils;
    private final BitmapFactory _bitmapFactory;
    private final FileUtils _fileUtils;

    /**
     * Null, or a size whose isNull() is true, means the asset's own size is used, through
     * getContentSize().
     */
    private Dimension _declaredSize = null;
    private float _anchorScalingFactor = 1f;
    private float _scalingFactor = 1f;
    /**
     * Kept as a copy; while it is null a scalable renderer's render() returns null.
     */
    private Rect _viewport = null;
    /**
     * Null, or a size whose isNull() is true, means no window fitting: the region is drawn from
     * the origin at the anchor scale.
     */
    private Dimension _windowSize = null;
    private ScalingBehavior _scalingBehavior;
    private HorizontalJustification _horizontalJustification;
    private VerticalJustification _verticalJustification;

    public PdfAssetRenderer(final PdfAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
            final PdfManager pdfManager, final boolean scalable, final Rect subPageRegion, final ThreadUtils threadUtils,
            final BitmapFactory bitmapFactory, final FileUtils fileUtils) {
        super(scheduler);
        _asset = asset;
        _pdfManager = pdfManager;
        _scalable = scalable;
        _subPageRegion = subPageRegion;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        // These start from the asset's values; the setters below may replace them before a render.
        _scalingBehavior = asset.scalingBehavior;
        _horizontalJustification = asset.horizontalJustification;
        _verticalJustification = asset.verticalJustification;
    }

    /**
     * The region of the page this renderer draws, in content coordinates: the sub-page region, or
     * the whole page without one.
     */
    public synchronized Rect getSubPageRegion() {
        // A new Rect each time, so callers may change the result without touching the stored
        // region.
        if (_subPageRegion != null) {
            return new Rect(_subPageRegion);
        }
        Dimension size = getContentSize();
        return new Rect(0, 0, size.width, size.height);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError {
        // Rendering is slow, so a main-thread call fails at once instead of blocking the UI.
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("PDF pages must not be rendered on the main thread");
        }

        final Rect region;
        final Rect viewport;
        final float anchorScale;
        final float scale;
        final Dimension windowSize;
        // Every input is read in one locked block, so setters called from the UI thread during the
        // long render cannot mix old and new values.
        synchronized (this) {
            region = getSubPageRegion();
            viewport = _viewport == null ? null : new Rect(_viewport);
            anchorScale = _anchorScalingFactor;
            scale = _scalingFactor;
            windowSize = _windowSize;
        }

        final String path = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        final PdfLibrary library = _pdfManager.getPdfLibrary();
        try {
            final Dimension pageSize = library.getPageSize(path, _asset.pageIndex);
            final Dimension contentSize = getContentSize();
            // Page points per content unit; a 612-point-wide page declared 1024 units wide gives
            // about 0.598.
            final float pointsPerUnitX = (float) pageSize.width / contentSize.width;
            final float pointsPerUnitY = (float) pageSize.height / contentSize.height;

            // Links are fetched only while the asset has none, and are stored on the shared asset
            // for later renders and other users.
            if (_asset.hyperLinks == null) {
                _asset.hyperLinks = toContentCoordinates(library.getPageLinks(path, _asset.pageIndex), pointsPerUnitX, pointsPerUnitY);
            }

            // Where the region's pixels go in the view, at the anchor scale, and which part of the
            // region they show.
            final boolean inWindow = windowSize != null && !windowSize.isNull();
            Rect drawRect;
            if (inWindow) {
                drawRect = PdfUtils.calculateOverlayRect(windowSize, new Dimension(region.width(), region.height()), _scalingBehavior,
                        anchorScale, _verticalJustification, _horizontalJustification);
            } else {
                // Without a window the region starts at the origin at the anchor scale: a 1024x768
                // region at 0.5 gives 0,0,512,384.
                drawRect = new Rect(0, 0, Math.round(region.width() * anchorScale), Math.round(region.height() * anchorScale));
            }
            // An empty placement leaves nothing to draw, so no bitmap is made and null is
            // returned.
            if (drawRect == null || drawRect.isEmpty()) {
                return null;
            }

            Rect pixels = new Rect(drawRect);
            float zoom = 1f;
            if (_scalable) {
                // Only what the viewport shows, at the current scale.
                if (viewport == null || !pixels.intersect(viewport)) {
                    return null;
                }
                // The bitmap is drawn finer than the anchor layout by this ratio: anchor 0.5 and
                // current scale 1.5 give zoom 3.
                zoom = scale / anchorScale;
            }
            // Content units per placed pixel, used to take the chosen pixels back to page points.
            // Example: region 0,0,1024,768 placed at 0,0,512,384 gives 2 units per pixel. Pixels
            // 100,50,300,150 then cover units 200,100,600,300, which times the points-per-unit
            // gives the page rectangle.
            final float unitsPerPixelX = (float) region.width() / drawRect.width();
            final float unitsPerPixelY = (float) region.height() / drawRect.height();
            final Rect pageRegion = new Rect(
                    Math.round((region.left + (pixels.left - drawRect.left) * unitsPerPixelX) * pointsPerUnitX),
                    Math.round((region.top + (pixels.top - drawRect.top) * unitsPerPixelY) * pointsPerUnitY),
                    Math.round((region.left + (pixels.right - drawRect.left) * unitsPerPixelX) * pointsPerUnitX),
                    Math.round((region.top + (pixels.bottom - drawRect.top) * unitsPerPixelY) * pointsPerUnitY));

            // At least one pixel per side, so a tiny region still yields a valid bitmap size.
            int width = Math.max(1, Math.round(pixels.width() * zoom));
            int height = Math.max(1, Math.round(pixels.height() * zoom));
            // No side beyond the largest bitmap the device takes.
            float limit = Math.min(1f, (float) BitmapFactory.MAX_BITMAP_SIZE / Math.max(width, height));
            width = Math.max(1, Math.round(width * limit));
            height = Math.max(1, Math.round(height * limit));

            Bitmap bitmap = library.renderPage(path, _asset.pageIndex, pageRegion, width, height);
            // The library's bitmap is recycled straight after the factory call; only refBitmap is
            // returned.
            RefCountedPdfBitmap refBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(bitmap);
            bitmap.recycle();
            // A null from the factory is returned as is, with no placement data set.
            if (refBitmap != null) {
                // Pixels per content unit actually delivered. Anchor 0.5, zoom 3 and no limit give
                // 1.5, so the drawing side can scale the bitmap back to the layout.
                refBitmap.setScalingFactor(anchorScale * zoom * limit);
                refBitmap.setCropBox(region);
                refBitmap.setSourceRect(pageRegion);
                refBitmap.setViewport(viewport);
                // Without a window or viewport the bitmap covers the whole view.
                refBitmap.setDrawRect(_scalable || inWindow ? pixels : null);
            }
            DpsLog.v(DpsLogCategory.RENDERER, "PdfAssetRenderer rendered %s page %d, %s at %dx%d into %s", _asset.source, _asset.pageIndex,
                    pageRegion, width, height, pixels);
            return refBitmap;
        } catch (IOException e) {
            // I/O failures reach the scheduler as an ExecutionException that names the file path.
            throw new ExecutionException("Could not render " + path, e);
        }
    }

    @Override
    public boolean isViewportScalable() {
        return _scalable;
    }

    @Override
    public synchronized void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // The anchor scale is the one the viewport and window are measured at; render() draws at
        // scalingFactor / anchorScalingFactor of it.
        _anchorScalingFactor = anchorScalingFactor;
        _scalingFactor = scalingFactor;
    }

    @Override
    public synchronized void setViewport(Rect viewport) {
        // Stored as a copy, so the caller may reuse its Rect after this call.
        _viewport = viewport == null ? null : new Rect(viewport);
    }

    @Override
    public synchronized Rect getViewport() {
        return _viewport;
    }

    @Override
    public synchronized void setContentDeclaredSize(Dimension size) {
        // Takes effect on the next render; a null or isNull() size falls back to the asset's size.
        _declaredSize = size;
    }

    @Override
    public synchronized void setScalingBehavior(ScalingBehavior scalingBehavior) {
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public synchronized void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    @Override
    public synchronized void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public synchronized void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri + "#" + _asset.pageIndex + ", scalable:" + _scalable;
    }

    /**
     * The declared size, or the asset's own when none was declared.
     */
    private synchronized Dimension getContentSize() {
        return _declaredSize != null && !_declaredSize.isNull() ? _declaredSize : _asset.size;
    }

    /**
     * Copies of the links with their rectangles taken from page points to content coordinates.
     */
    private static LinkInfo[] toContentCoordinates(LinkInfo[] links, float pointsPerUnitX, float pointsPerUnitY) {
        // Same length and order as the input; the library's array is not changed.
        LinkInfo[] result = new LinkInfo[links.length];
        for (int i = 0; i < links.length; i++) {
            LinkInfo link = links[i];
            // Dividing by points per unit takes page points to content units: left 306 with 0.598
            // points per unit gives about 512.
            float l = link.rect.left / pointsPerUnitX;
            float t = link.rect.top / pointsPerUnitY;
            float r = link.rect.right / pointsPerUnitX;
            float b = link.rect.bottom / pointsPerUnitY;
            if (link instanceof LinkInfoExternal) {
                result[i] = new LinkInfoExternal(l, t, r, b, ((LinkInfoExternal) link).url);
            } else if (link instanceof LinkInfoInternal) {
                result[i] = new LinkInfoInternal(l, t, r, b, ((LinkInfoInternal) link).pageNumber);
            } else {
                // Any link that is neither external nor internal is handled as a remote link; its
                // file spec, page number and new-window flag are kept.
                LinkInfoRemote remote = (LinkInfoRemote) link;
                result[i] = new LinkInfoRemote(l, t, r, b, remote.fileSpec, remote.pageNumber, remote.newWindow);
            }
        }
        return result;
    }
}
