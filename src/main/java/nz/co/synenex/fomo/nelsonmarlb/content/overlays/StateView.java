/*
 * Holds the views of one state of a multi-state overlay in a frame, building each child overlay
 * through the overlay factory and leaving out any child for which it returns null. Children are
 * placed by layoutParamsFor, first against origin (0, 0) and again whenever setContentOrigin is
 * given a new origin. Its lifecycle delegate runs its own handling, then forwards visibility
 * changes through applyLifecycle and focus changes directly to each child. A ContentReadyHandler
 * over the children sets this view's ready state to FULL or NONE. The two static helpers are also
 * used by ScrollableFrameOverlayView.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MultiStateOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.ContentReadyHandler;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegate;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * One state of a multi-state overlay: the views of the state's overlays, placed by their bounds
 * relative to the multi-state overlay's origin. Lifecycle calls go to every child; the state is
 * ready once all of its children are.
 */
public class StateView extends FrameLayout implements IContent {

    /**
     * Kept for setContentOrigin, which recomputes every child's layout params at this scale.
     */
    private final float _scale;
    /**
     * Holds only the children the factory built, in the state's order; getChildren hands out this
     * list as it is.
     */
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Held here because the children's signals hold it weakly.
     */
    private final ContentReadyHandler _readyHandler;

    /**
     * The data store is passed on to the factory for each child overlay.
     */
    StateView(CollectionContext context, DynamicContentContext contentContext, MultiStateOverlay.State state, float scale,
            IOverlayDataStore data, OverlayFactory overlayFactory, ArticleViewUtils articleViewUtils, ThreadUtils threadUtils,
            SignalFactory signalFactory) {
        super(context.getActivity());
        _scale = scale;
        // The delegate is typed as OVERLAY content for load priority, and each override runs the
        // base handling before the children's.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onOutside() {
                super.onOutside();
                applyLifecycle(_children, LifecycleState.OUTSIDE, 0, null);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                applyLifecycle(_children, LifecycleState.FAR, subPriority, location);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                applyLifecycle(_children, LifecycleState.NEAR, subPriority, location);
            }

            @Override
            public void onInView() {
                super.onInView();
                applyLifecycle(_children, LifecycleState.IN_VIEW, 0, null);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                applyLifecycle(_children, LifecycleState.EXIT_FAR, 0, null);
            }

            // Focus is not one of the states applyLifecycle handles, so it is forwarded here child
            // by child.
            @Override
            public void onFocus() {
                super.onFocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        for (Overlay overlay : state.children) {
            IOverlayView child = overlayFactory.contentForOverlay(context, contentContext, overlay, scale, data);
            if (child != null) {
                _children.add(child);
                // Added without layout params; the setContentOrigin call just below gives every
                // child its placement.
                addView(child.getView());
            }
        }
        // Origin (0, 0) places the children by their bounds as they stand until the owner supplies
        // the real origin.
        setContentOrigin(new Point(0, 0));

        // The handler gets a copy of the children list and FULL as its target state, and its
        // callbacks set this state's own ready state to FULL or NONE.
        _readyHandler = new ContentReadyHandler(state.id, new ArrayList<IContent>(_children), new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object contentGroupKey) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object contentGroupKey) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, threadUtils);
    }

    /**
     * Returns the live list, not a copy, so callers see and share the same children.
     */
    List<IOverlayView> getChildren() {
        return _children;
    }

    /**
     * Places the children by their bounds less the given origin (the multi-state overlay's top
     * left, in article coordinates).
     */
    void setContentOrigin(Point origin) {
        // Worked case: bounds with left 120 and top 80, 200 by 100, origin (100, 50) and scale 2
        // give margins of 40 and 60 and a size of 400 by 200.
        for (IOverlayView child : _children) {
            child.getView().setLayoutParams(layoutParamsFor(child.getData(), origin, _scale));
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The total is the sum over the children, so an empty state estimates 0.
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
        // ANDs every child's result, giving true when there are no children; &= still calls each
        // child after a false.
        boolean result = true;
        for (IOverlayView child : _children) {
            result &= child.setLayerType(layerType);
        }
        return result;
    }

    /**
     * Frame layout params placing an overlay's view by its bounds, less the origin, at the scale.
     */
    static FrameLayout.LayoutParams layoutParamsFor(Overlay overlay, Point origin, float scale) {
        // A null bounds becomes an empty Rect, giving a zero-size view whose margins are minus the
        // origin times the scale, e.g. -200 and -100 for origin (100, 50) at scale 2.
        Rect bounds = overlay.bounds != null ? overlay.bounds : new Rect();
        // Size and margins are each rounded on their own, e.g. a width of 15 at scale 0.5 rounds
        // 7.5 up to 8.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(bounds.width() * scale),
                Math.round(bounds.height() * scale));
        params.leftMargin = Math.round((bounds.left - origin.x) * scale);
        params.topMargin = Math.round((bounds.top - origin.y) * scale);
        return params;
    }

    /**
     * Moves each content to the given lifecycle state.
     */
    static void applyLifecycle(List<? extends IContent> contents, IContentLifecycle.LifecycleState state, int subPriority,
            WindowLocation location) {
        // Contents are moved one by one in list order.
        for (IContent content : contents) {
            IContentLifecycle delegate = content.getLifecycleDelegate();
            switch (state) {
                case IN_VIEW:
                    delegate.onInView();
                    break;
                case NEAR:
                    delegate.onNear(subPriority, location);
                    break;
                case FAR:
                    delegate.onFar(subPriority, location);
                    break;
                case OUTSIDE:
                    delegate.onOutside();
                    break;
                case EXIT_FAR:
                    delegate.onExitFar();
                    break;
                // Any state not listed above leaves every content untouched.
                default:
                    break;
            }
        }
    }
}
