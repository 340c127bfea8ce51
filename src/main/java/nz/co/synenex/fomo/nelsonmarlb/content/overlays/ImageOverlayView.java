package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.content.AbstractRenderer;
import nz.co.synenex.fomo.nelsonmarlb.content.AssetView;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * One layer of an image overlay: the image (or its thumbnail) over the overlay's bounds at the
 * given scale. A scaled image is stretched over the bounds; an unscaled one (a PDF page) is placed
 * within them by its scaling behaviour and justifications.
 */
public class ImageOverlayView extends AssetView implements IOverlayView {

    private final DynamicContentContext _contentContext;
    private final ImageOverlay _model;

    public ImageOverlayView(CollectionContext context, DynamicContentContext contentContext, ImageOverlay model, Asset asset,
            AbstractRenderer renderer, LoadPriority.ContentType contentType, float scale, SignalFactory signalFactory,
            boolean shouldScale) {
        super(context, asset, renderer, contentType, scale, 1f, signalFactory);
        _contentContext = contentContext;
        _model = model;

        // Without scaling, the renderer draws into the bounds at this scale. Bounds of 200 by 150
        // at scale 1.5 give a 300 by 225 window. An overlay without bounds keeps the renderer's
        // own window size.
        if (!shouldScale && model.bounds != null) {
            renderer.setWindowSize(new Dimension(Math.round(model.bounds.width() * scale), Math.round(model.bounds.height() * scale)));
        }
    }

    @Override
    public Overlay getData() {
        return _model;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }
}
