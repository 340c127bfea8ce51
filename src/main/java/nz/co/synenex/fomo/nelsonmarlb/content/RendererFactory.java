/*
 * Singleton factory that picks a renderer for an asset by its runtime type. PDF renderers share
 * one scheduler and raster renderers another, both built on the same injected executor. The
 * injected fields are passed into each renderer, so renderers must not be requested before member
 * injection has filled them.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.RasterAsset;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.pdf.PdfLibrary;
import nz.co.synenex.fomo.nelsonmarlb.pdf.PdfManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.PrioritizedTaskScheduler;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

@Singleton
public class RendererFactory {

    @Inject
    PdfManager _pdfManager;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FileUtils _fileUtils;

    private final BackgroundExecutor _executor;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;

    @Inject
    public RendererFactory(final BackgroundExecutor executor) {
        _executor = executor;

        // One scheduler per asset kind keeps PDF and raster tasks in separate queues.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
    }

    public AbstractRenderer rendererForAsset(Asset asset) {
        AbstractRenderer renderer;

        if (asset instanceof PdfAsset) {
            // Renderers from this path are not scalable and cover the whole page, with no sub-page
            // region.
            renderer = new PdfAssetRenderer((PdfAsset) asset, _pdfScheduler, _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            // Raster renderers get no declared content size.
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset fails on getClass with a NullPointerException rather than reaching this
            // exception.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    /**
     * For PDF content that needs scaling or shows only part of a page.
     */
    public AbstractRenderer rendererForPdfAsset(PdfAsset asset, boolean scalable, Rect subPageRegion) {
        AbstractRenderer renderer = new PdfAssetRenderer(asset, _pdfScheduler, _pdfManager, scalable, subPageRegion, _threadUtils,
                _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    public void logResourceInformation() {
        final PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
        pdfLibrary.logResourceInformation();
    }
}
