/*
 * Adds the overlay side to a CrossfadeView: the three ImageOverlayView layers and the crossfade
 * duration go to the superclass, which shows them, while this class only holds the image model and
 * content context that getData and getContentContext return.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.app.Activity;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.content.CrossfadeView;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * An image overlay shown in layers: thumbnail, full-size image and viewport render.
 */
public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final DynamicContentContext _contentContext;
    private final ImageOverlay _model;

    /**
     * The layers are passed on in the order thumbnail, full size, viewport, with the content type
     * for load priority and the crossfade duration unchanged.
     */
    public CrossfadeOverlayView(Activity activity, LoadPriority.ContentType contentType, ImageOverlayView thumbnail,
            ImageOverlayView fullSize, ImageOverlayView viewport, SignalFactory signalFactory, DynamicContentContext contentContext,
            ImageOverlay model, int crossfadeDuration) {
        super(activity, contentType, thumbnail, fullSize, viewport, signalFactory, crossfadeDuration);
        _contentContext = contentContext;
        _model = model;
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
