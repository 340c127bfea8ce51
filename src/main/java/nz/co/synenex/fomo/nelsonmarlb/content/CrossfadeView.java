package nz.co.synenex.fomo.nelsonmarlb.content;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegate;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * Stacks up to three layers of one piece of content over the whole view: a background (a
 * thumbnail or a low-resolution render) shown while the foreground loads, the foreground, faded
 * in once ready, and a viewport layer with a sharper render of what shows while zoomed in. Any
 * layer may be null. Lifecycle and scaling calls go to every layer; the content is partly ready
 * once the background is, and fully once the foreground is.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent {

    private static final int DEFAULT_CROSSFADE_DURATION_MS = 300;

    protected final AssetView _background;
    protected final AssetView _foreground;
    private final List<AssetView> _layers = new ArrayList<AssetView>();
    private final int _crossfadeDuration;
    private final CrossfadeLifecycleDelegate _lifecycleDelegate;
    private boolean _foregroundShown = false;

    /**
     * Kept here because signals hold their handlers weakly. The layers change their ready state on
     * the main thread.
     */
    private final Signal.Handler<IContent> _layerReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            updateLayers();
        }
    };

    /**
     * @param crossfadeDuration milliseconds the foreground takes to fade in; -1 for the default.
     */
    public CrossfadeView(Activity activity, LoadPriority.ContentType contentType, AssetView background, AssetView foreground,
            AssetView viewport, SignalFactory signalFactory, int crossfadeDuration) {
        super(activity);
        _background = background;
        _foreground = foreground;
        // Any negative value, not only -1, selects the default.
        _crossfadeDuration = crossfadeDuration < 0 ? DEFAULT_CROSSFADE_DURATION_MS : crossfadeDuration;
        _lifecycleDelegate = new CrossfadeLifecycleDelegate(contentType, signalFactory);

        // The add order sets the stacking: background at the bottom, then foreground, then the
        // viewport layer on top.
        for (AssetView layer : new AssetView[] {background, foreground, viewport}) {
            if (layer != null) {
                _layers.add(layer);
                addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
            }
        }
        // The foreground starts transparent only when there is a background to show under it. On
        // its own, it is visible at once.
        if (_foreground != null && _background != null) {
            _foreground.setAlpha(0f);
        }
    }

    // region IContent.......................................................................................................

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int estimate = 0;
        for (AssetView layer : _layers) {
            // The estimate is the sum over the layers present. Null layers were never added to the
            // list.
            estimate += layer.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean result = true;
        for (AssetView layer : _layers) {
            // &= does not short-circuit, so every layer gets the call even after one returns
            // false.
            result &= layer.setLayerType(layerType);
        }
        return result;
    }

    // endregion

    // region IScalableContent...............................................................................................

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
        for (AssetView layer : _layers) {
            layer.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
        for (AssetView layer : _layers) {
            layer.setViewportWhenScaled(viewport, animate);
        }
    }

    // endregion

    /**
     * Fades the foreground in once it is ready and hides the background under it; shows the
     * background again when the foreground unloads.
     */
    private void updateLayers() {
        boolean foregroundReady = _foreground != null
                && _foreground.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
        boolean backgroundReady = _background != null
                && _background.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;

        if (_background != null && _foreground != null) {
            // The flag stops a repeated FULL dispatch from restarting the fade.
            if (foregroundReady && !_foregroundShown) {
                _foregroundShown = true;
                _foreground.animate().alpha(1f).setDuration(_crossfadeDuration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The foreground may have unloaded before the fade ended. In that case the
                        // background must stay visible.
                        if (_foregroundShown) {
                            _background.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } else if (!foregroundReady && _foregroundShown) {
                _foregroundShown = false;
                _foreground.animate().cancel();
                // Alpha goes back to zero so the next ready state fades in from scratch.
                _foreground.setAlpha(0f);
                _background.setVisibility(View.VISIBLE);
            }
        }

        // Foreground readiness wins. The background alone gives PARTIAL, and the viewport layer
        // never counts.
        if (foregroundReady) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else if (backgroundReady) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
        } else {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    /**
     * Passes every lifecycle call on to the layers.
     */
    private class CrossfadeLifecycleDelegate extends ContentLifecycleDelegate {

        CrossfadeLifecycleDelegate(LoadPriority.ContentType contentType, SignalFactory signalFactory) {
            super(CrossfadeView.this, contentType, signalFactory);
        }

        @Override
        public void onOutside() {
            super.onOutside();
            // Outside only passes the call on. Handlers are re-added only on far, near and in
            // view.
            for (AssetView layer : _layers) {
                layer.getLifecycleDelegate().onOutside();
            }
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            super.onFar(subPriority, location);
            for (AssetView layer : _layers) {
                // Exiting far drops the layers' ready handlers, so coming back adds them again.
                layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
                layer.getLifecycleDelegate().onFar(subPriority, location);
            }
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            super.onNear(subPriority, location);
            for (AssetView layer : _layers) {
                // Exiting far drops the layers' ready handlers, so coming back adds them again.
                layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
                layer.getLifecycleDelegate().onNear(subPriority, location);
            }
        }

        @Override
        public void onInView() {
            super.onInView();
            for (AssetView layer : _layers) {
                // Exiting far drops the layers' ready handlers, so coming back adds them again.
                layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
                layer.getLifecycleDelegate().onInView();
            }
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            for (AssetView layer : _layers) {
                // The layers exit far after this container does, each dropping its own state.
                layer.getLifecycleDelegate().onExitFar();
            }
        }

        @Override
        public void onFocus() {
            super.onFocus();
            for (AssetView layer : _layers) {
                layer.getLifecycleDelegate().onFocus();
            }
        }

        @Override
        public void onUnfocus() {
            super.onUnfocus();
            for (AssetView layer : _layers) {
                layer.getLifecycleDelegate().onUnfocus();
            }
        }
    }
}
