/*
 * Builds a scroll view that pans but does not zoom, with a single content frame holding a view for
 * each child overlay the overlay factory can make, each placed by its bounds at the scale. Its
 * lifecycle delegate runs its own handling and then moves every child into the same state through
 * StateView.applyLifecycle. A ContentReadyHandler over the children sets the frame's ready state
 * to FULL when they show and NONE when they hide. For bindings it registers and unregisters each
 * child with the article's binding service. Memory estimates and layer type results are combined
 * over the children, and the initial offset is scrolled to on the first layout after the content
 * frame has a width.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MatchOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ScrollableFrameOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.ContentReadyHandler;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.ScrollView2D;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.IBindableOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayBindingActionService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * A frame over the overlay's bounds that scrolls (without zooming) over its content, in which the
 * child overlays' views are placed by their content coordinates. It starts at its initial offset;
 * lifecycle calls go to every child, and it is ready once they all are.
 */
public class ScrollableFrameOverlayView extends ScrollView2D implements IBindableOverlayView {

    /**
     * Builds each child overlay's view in the constructor; a null result means that child is left
     * out.
     */
    @Inject
    OverlayFactory _overlayFactory;

    private final DynamicContentContext _contentContext;
    private final ScrollableFrameOverlay _model;
    private final float _scale;
    /**
     * Holds only the children the factory could build, in the model's order; lifecycle, binding,
     * memory and layer calls all walk this list.
     */
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Held here because the children's signals hold it weakly.
     */
    private final ContentReadyHandler _readyHandler;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private boolean _initialOffsetApplied = false;

    public ScrollableFrameOverlayView(CollectionContext context, DynamicContentContext contentContext, ScrollableFrameOverlay model,
            float scale, SignalFactory signalFactory) {
        super(context.getActivity(), null);
        _contentContext = contentContext;
        _model = model;
        _scale = scale;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        // The frame only pans, so zooming is turned off before any content is added.
        setZoomEnabled(false);

        // Only these five visibility changes are forwarded to the children; each override runs the
        // base handling before the children's.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
            @Override
            public void onOutside() {
                super.onOutside();
                // OUTSIDE, IN_VIEW and EXIT_FAR carry no position, so a sub-priority of 0 and a
                // null location are passed.
                StateView.applyLifecycle(_children, LifecycleState.OUTSIDE, 0, null);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                StateView.applyLifecycle(_children, LifecycleState.FAR, subPriority, location);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                StateView.applyLifecycle(_children, LifecycleState.NEAR, subPriority, location);
            }

            @Override
            public void onInView() {
                super.onInView();
                StateView.applyLifecycle(_children, LifecycleState.IN_VIEW, 0, null);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                StateView.applyLifecycle(_children, LifecycleState.EXIT_FAR, 0, null);
            }
        };

        // Without a content size, the content is as big as the bounds, e.g. bounds of 400 by 300
        // at scale 2 give an 800 by 600 content frame.
        Dimension contentSize = model.contentSize != null ? model.contentSize
                : new Dimension(model.bounds.width(), model.bounds.height());
        FrameLayout content = new FrameLayout(context.getActivity());
        addView(content, new FrameLayout.LayoutParams(Math.round(contentSize.width * scale), Math.round(contentSize.height * scale)));
        for (Overlay overlay : model.children) {
            // Children here are built with no overlay data store (null).
            IOverlayView child = _overlayFactory.contentForOverlay(context, contentContext, overlay, scale, null);
            if (child != null) {
                _children.add(child);
                // Origin (0, 0) places each child by its own bounds, so child bounds are in the
                // frame's content coordinates, e.g. left 50 and top 20 at scale 2 give margins of
                // 100 and 40.
                content.addView(child.getView(), StateView.layoutParamsFor(overlay, new Point(0, 0), scale));
            }
        }

        // The handler gets a copy of the children list and FULL as its target state, and its show
        // and hide callbacks set this frame's own ready state.
        _readyHandler = new ContentReadyHandler(model.id, new ArrayList<IContent>(_children), new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object contentGroupKey) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object contentGroupKey) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, _threadUtils);

        if (model.contentDescriptionForAutomation != null) {
            setContentDescription(model.contentDescriptionForAutomation);
        }
    }

    /**
     * The initial offset is applied once the content has its size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = getContentView();
        // A missing or zero-width content view means layout has not sized the content yet, so the
        // offset waits.
        if (!_initialOffsetApplied && content != null && content.getWidth() > 0) {
            _initialOffsetApplied = true;
            // The offset is in model units and is scaled like the content, e.g. (0, 250) at scale
            // 1.5 scrolls to content point (0, 375).
            scrollToContentPoint(Math.round(_model.initialOffset.x * _scale), Math.round(_model.initialOffset.y * _scale));
        }
    }

    // region IBindableOverlayView...........................................................................................

    @Override
    public void handleMatch(MatchOverlayBinding matchBinding, boolean isRegistering) {
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindings) {
        // The content context's dynamic content is cast to Article, so this view expects to sit in
        // an article.
        Article article = (Article) _contentContext.getDynamicContent();
        for (IOverlayView child : _children) {
            // Each child is registered with both its model and its own view; unregistering below
            // needs only the model.
            bindings.registerOverlay(article, child.getData(), child.getView());
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindings) {
        Article article = (Article) _contentContext.getDynamicContent();
        for (IOverlayView child : _children) {
            bindings.unregisterOverlay(article, child.getData());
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
        // The total is the sum over the children, so an empty frame estimates 0.
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Starts true and ANDs in each child's result, so one false child makes the result false
        // and an empty frame gives true; &= does not short-circuit, so every child still gets the
        // layer type.
        boolean result = true;
        for (IOverlayView child : _children) {
            result &= child.setLayerType(layerType);
        }
        return result;
    }

    // endregion
}
