/*
 * Builds up to three AssetViews from the model's normal, down and selected assets, stacks them at
 * full size inside the button and shows one at a time by visibility. The button's readiness
 * follows the normal image through _readyHandler, or is FULL at once when there is no normal
 * image. Gestures come in through one listener: down, up and cancel switch the pressed image, a
 * single tap goes through performClick to a CLICK event, and a double tap sends DOUBLE_CLICK.
 * Match bindings update the holding list on the UI thread, and ButtonLifecycleDelegate passes each
 * lifecycle state to every image.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.analytics.OverlayTracker;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ButtonOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MatchOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnDoubleTapListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.content.AssetView;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.IBindableOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayBindingActionService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A button over the overlay's bounds: its normal image, its down image while pressed and its
 * selected image while one of its match bindings holds (each only when given). A tap sends a click
 * event and a double tap a double click event, which the binding service turns into the bindings'
 * actions.
 */
public class ButtonOverlayView extends FrameLayout implements IBindableOverlayView, HasOnGestureListener, HasOnDoubleTapListener {

    private final DynamicContentContext _contentContext;
    private final ButtonOverlay _model;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    private final AssetView _normalView;
    private final AssetView _downView;
    private final AssetView _selectedView;
    /**
     * Only the images that exist, in the order normal, down, selected; used for visibility, memory
     * estimates and lifecycle.
     */
    private final List<AssetView> _assetViews = new ArrayList<AssetView>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    /**
     * The match bindings that currently hold, changed only inside handleMatch's UI thread
     * runnable.
     */
    private final List<MatchOverlayBinding> _holdingMatches = new ArrayList<MatchOverlayBinding>();
    private boolean _pressed = false;

    /**
     * Kept here because signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            // Only the normal image's readiness becomes the button's; ready events from the down
            // and selected images are ignored.
            if (data == _normalView) {
                _lifecycleDelegate.setReadyState(data.getLifecycleDelegate().getReadyState());
            }
        }
    };

    public ButtonOverlayView(CollectionContext context, DynamicContentContext contentContext, ButtonOverlay model,
            IOverlayDataStore data, RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
            BitmapUtils bitmapUtils) {
        super(context.getActivity());
        _contentContext = contentContext;
        _model = model;
        _threadUtils = threadUtils;
        _tracker = new OverlayTracker(model, (Article) contentContext.getDynamicContent(), context.getCollectionElement());
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _lifecycleDelegate = new ButtonLifecycleDelegate(context.getOverlayBindingActionService(), signalFactory);

        // _readyHandler is a field initializer, so it already exists when createAssetView
        // registers it here.
        _normalView = createAssetView(context, model.normalAsset, rendererFactory, signalFactory);
        _downView = createAssetView(context, model.downAsset, rendererFactory, signalFactory);
        _selectedView = createAssetView(context, model.selectedAsset, rendererFactory, signalFactory);
        if (_normalView == null) {
            // Nothing to load: an invisible button is ready at once.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        if (model.contentDescriptionForAutomation != null) {
            setContentDescription(model.contentDescriptionForAutomation);
        }
        // Sets the first visibility: the normal image, or nothing when it is missing.
        updateStateImage();
    }

    private AssetView createAssetView(CollectionContext context, Asset asset, RendererFactory rendererFactory,
            SignalFactory signalFactory) {
        // A missing asset gives no view, so that state falls back to the normal image in
        // updateStateImage.
        if (asset == null) {
            return null;
        }
        AssetView view = new AssetView(context, asset, rendererFactory.rendererForAsset(asset), LoadPriority.ContentType.OVERLAY, 1f, 1f,
                signalFactory);
        view.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
        _assetViews.add(view);
        // MATCH_PARENT makes every image fill the button; they overlap and visibility decides
        // which shows.
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Sends the click event.
     */
    @Override
    public boolean performClick() {
        // The superclass handles the usual click listener and accessibility work; the event is
        // always sent and true returned.
        super.performClick();
        dispatchEvent(OnEventOverlayBinding.Type.CLICK);
        return true;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        // A new Event is made for each dispatch, carrying this view and the event type.
        Event event = new Event();
        event.view = this;
        event.type = type;
        _eventSignal.dispatch(event);
    }

    /**
     * Selected wins over pressed, pressed over normal; a state without an image shows the normal
     * one.
     */
    private void updateStateImage() {
        AssetView shown = _normalView;
        // Example: pressed while a match holds and a selected image exists shows the selected
        // image; pressed with no down image shows the normal one. With no normal image, shown can
        // be null and every image is hidden.
        if (!_holdingMatches.isEmpty() && _selectedView != null) {
            shown = _selectedView;
        } else if (_pressed && _downView != null) {
            shown = _downView;
        }
        for (AssetView view : _assetViews) {
            // INVISIBLE rather than GONE keeps every image laid out while hidden.
            view.setVisibility(view == shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setPressedState(boolean pressed) {
        // The images are updated only when the pressed state actually changes.
        if (_pressed != pressed) {
            _pressed = pressed;
            updateStateImage();
        }
    }

    // region IBindableOverlayView...........................................................................................

    /**
     * Shows the selected image while any of the button's match bindings holds.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding matchBinding, final boolean isRegistering) {
        // The holding list and the image visibility are changed only on the UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing before adding means a repeated registration leaves one entry and an
                // unregistration removes it.
                _holdingMatches.remove(matchBinding);
                if (isRegistering) {
                    _holdingMatches.add(matchBinding);
                }
                updateStateImage();
            }
        });
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * The button has no child overlays, so there is nothing to register or unregister.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindings) {
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindings) {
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
        // The sum over the existing images for the given state; 0 for a button with none.
        int estimate = 0;
        for (AssetView view : _assetViews) {
            estimate += view.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Sets the layer type with no paint and always reports success.
        setLayerType(layerType, null);
        return true;
    }

    // endregion

    // region gestures.......................................................................................................

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * One listener object serves as both the gesture listener and the double tap listener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture, so the later tap events reach this listener.
            setPressedState(true);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            dispatchEvent(OnEventOverlayBinding.Type.DOUBLE_CLICK);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            setPressedState(false);
            return false;
        }

        @Override
        public void onCancel() {
            // A cancelled gesture clears the pressed image, as a lifted finger does.
            setPressedState(false);
        }
    };

    // endregion

    /**
     * Registers the button with the binding service while near and passes the lifecycle on to its
     * images.
     */
    private class ButtonLifecycleDelegate extends OverlayLifecycleDelegate {

        ButtonLifecycleDelegate(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
            super(ButtonOverlayView.this, bindingService, signalFactory);
        }

        @Override
        public void onOutside() {
            super.onOutside();
            // Outside and in view pass priority 0 and no window location; far and near pass on
            // what they were given.
            StateView.applyLifecycle(_assetViews, LifecycleState.OUTSIDE, 0, null);
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            super.onFar(subPriority, location);
            // Ready handlers are added before the images get the new state, so a readiness change
            // during that call is not missed.
            addReadyHandlers();
            StateView.applyLifecycle(_assetViews, LifecycleState.FAR, subPriority, location);
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            super.onNear(subPriority, location);
            addReadyHandlers();
            StateView.applyLifecycle(_assetViews, LifecycleState.NEAR, subPriority, location);
        }

        @Override
        public void onInView() {
            super.onInView();
            addReadyHandlers();
            StateView.applyLifecycle(_assetViews, LifecycleState.IN_VIEW, 0, null);
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            StateView.applyLifecycle(_assetViews, LifecycleState.EXIT_FAR, 0, null);
        }

        /**
         * Exiting far drops the images' ready handlers, so coming back adds them again.
         */
        private void addReadyHandlers() {
            for (AssetView view : _assetViews) {
                view.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
            }
        }
    }
}
