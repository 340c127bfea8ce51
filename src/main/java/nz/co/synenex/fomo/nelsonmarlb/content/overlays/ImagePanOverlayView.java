/*
 * Shows one asset image inside a two-dimensional scroll view sized to the overlay, so the reader
 * can pan and zoom it. The image is laid out at its asset size times the scale. The overlay's
 * lifecycle delegate runs its own handling for each visibility change and then passes the change
 * on to the image's delegate, re-adding the ready handler on the way in. The image's ready state
 * is copied into the overlay's through that handler, so the overlay's readiness follows the
 * image's. The initial offset is scrolled to on the first layout in which the image has a width.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImagePanOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.AssetView;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.ScrollView2D;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * An image larger than the overlay's bounds, which the reader pans and zooms within them. It
 * starts with the image's initial offset at the top left, and is ready once the image is.
 */
public class ImagePanOverlayView extends ScrollView2D implements IOverlayView {

    /**
     * Supplies the renderer for the image's asset, which the constructor needs.
     */
    @Inject
    RendererFactory _rendererFactory;

    private final DynamicContentContext _contentContext;
    private final ImagePanOverlay _model;
    private final float _scale;
    private final AssetView _image;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Set once the offset has been scrolled to, so later layouts leave the reader's own pan
     * position alone.
     */
    private boolean _initialOffsetApplied = false;

    /**
     * Kept here because signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _imageReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            // Whatever state the image reports, including a drop back to NONE, becomes the
            // overlay's state unchanged.
            _lifecycleDelegate.setReadyState(data.getLifecycleDelegate().getReadyState());
        }
    };

    public ImagePanOverlayView(CollectionContext context, DynamicContentContext contentContext, ImagePanOverlay model, float scale,
            SignalFactory signalFactory) {
        super(context.getActivity(), null);
        _contentContext = contentContext;
        _model = model;
        _scale = scale;

        // The image is laid out at asset size times scale, e.g. a 2000 by 1000 asset at scale 0.5
        // is 1000 by 500 pixels, and the smaller overlay bounds show only part of it at a time.
        _image = new AssetView(context, model.asset, _rendererFactory.rendererForAsset(model.asset), LoadPriority.ContentType.OVERLAY,
                scale, 1f, signalFactory);
        addView(_image, new FrameLayout.LayoutParams(Math.round(model.asset.size.width * scale), Math.round(model.asset.size.height * scale)));

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
            @Override
            public void onOutside() {
                // Each override runs the base handling first, then moves the image into the same
                // state.
                super.onOutside();
                _image.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                // Exiting far drops the image's ready handler, so coming back adds it again.
                _image.getLifecycleDelegate().addReadyToDisplayHandler(_imageReadyHandler);
                _image.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                _image.getLifecycleDelegate().addReadyToDisplayHandler(_imageReadyHandler);
                _image.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onInView() {
                super.onInView();
                _image.getLifecycleDelegate().addReadyToDisplayHandler(_imageReadyHandler);
                _image.getLifecycleDelegate().onInView();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _image.getLifecycleDelegate().onExitFar();
            }
        };
        // Registered here as well, so the image's readiness is tracked before any lifecycle call
        // arrives.
        _image.getLifecycleDelegate().addReadyToDisplayHandler(_imageReadyHandler);

        if (model.contentDescriptionForAutomation != null) {
            setContentDescription(model.contentDescriptionForAutomation);
        }
    }

    /**
     * The initial offset is applied once the image has its size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A zero width means the image has not been measured yet, so the offset waits for a later
        // layout pass.
        if (!_initialOffsetApplied && _image.getWidth() > 0) {
            _initialOffsetApplied = true;
            // The offset is in asset units and is scaled like the image, e.g. an offset of (300,
            // 120) at scale 0.5 scrolls to content point (150, 60).
            scrollToContentPoint(Math.round(_model.initialOffset.x * _scale), Math.round(_model.initialOffset.y * _scale));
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

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The image's estimate is the overlay's estimate; the scroll frame adds nothing to it.
        return _image.getMemoryEstimate(lifecycleState);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Only the image gets the layer type, and its result is returned as the overlay's.
        return _image.setLayerType(layerType);
    }
}
