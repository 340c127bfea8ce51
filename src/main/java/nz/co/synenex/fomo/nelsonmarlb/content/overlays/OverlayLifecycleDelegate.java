/*
 * Adds overlay behaviour to the content lifecycle: an optional auto-start that calls onAutoStart
 * once the overlay is in view, focused and unblocked, possibly after a delay on an executor, plus
 * optional registration with a binding action service. onInView, onFocus and
 * removeVisibilityBlocker try to start; onNear, onFar, onExitFar, manuallyStart and a fragment
 * stop cancel; onUnfocus resets. At most one DelayedStarter is held in _starter, which also blocks
 * a second start. With a context, the constructor adds a fragment-stopped handler that onExitFar
 * removes.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import java.util.concurrent.Executor;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegate;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayBindingActionService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
    private boolean _autoStart;
    private int _autoStartDelay;
    private Executor _executor;
    private DelayedStarter _starter;
    private final CollectionContext _context;
    private final Signal.Handler<Void> _fragmentPausedHandler;
    private OverlayBindingActionService _bindingService;

    public OverlayLifecycleDelegate(
            IOverlayView content,
            OverlayBindingActionService bindingService,
            boolean shouldAutoStart,
            int autoStartDelay,
            CollectionContext context,
            Executor executor,
            SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

        this._bindingService = bindingService;
        this._autoStart = shouldAutoStart;
        this._autoStartDelay = autoStartDelay;
        this._executor = executor;
        this._context = context;

        // Only with a context is a stop handler made. It ignores stops caused by configuration
        // changes, such as rotation, so a pending start survives them.
        if(_context != null) {
            _fragmentPausedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void data) {
                    if(!_context.getActivity().isChangingConfigurations()) {
                        cancelAutoStart();
                    }
                }
            };

            _context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
        } else {
            _fragmentPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(
            IOverlayView content,
            boolean shouldAutoStart,
            int autoStartDelay,
            CollectionContext context,
            Executor executor,
            SignalFactory signalFactory) {
        this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
    }

    /**
     * This form never auto-starts and has no context or executor, so no stop handler is
     * registered.
     */
    public OverlayLifecycleDelegate(
            IOverlayView content,
            OverlayBindingActionService bindingService,
            SignalFactory signalFactory) {
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    /**
     * autoStart runs last so that its check of _state sees the value after the base class has
     * handled onInView.
     */
    @Override
    public void onInView() {
        this.registerWithBindingService();

        super.onInView();

        this.autoStart();
    }

    public void onAutoStart() {}

    /**
     * Only valid while IN_VIEW; otherwise it logs an error and returns. It starts nothing itself:
     * it just cancels a pending auto-start so that one cannot fire as well.
     */
    public void manuallyStart(){
        if(_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
            return;
        }

        cancelAutoStart();
    }

    /**
     * Registration is attempted on every near and far transition as well as on onInView, so the
     * service may be asked to register the same overlay more than once.
     */
    @Override
    public void onNear(int screensAwayFromWindow, WindowLocation direction) {
        this.registerWithBindingService();
        super.onNear(screensAwayFromWindow, direction);

        cancelAutoStart();
    }

    @Override
    public void onFar(int screensAwayFromWindow, WindowLocation direction) {
        this.registerWithBindingService();
        super.onFar(screensAwayFromWindow, direction);

        cancelAutoStart();
    }

    /**
     * Reverses the setup: pending starts are cancelled, the overlay is unregistered, and the stop
     * handler added in the constructor is removed.
     */
    @Override
    public void onExitFar() {
        super.onExitFar();

        cancelAutoStart();
        this.unregisterWithBindingService();

        if(_context != null) {
            _context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();

        this.autoStart();
    }

    /**
     * Unlike cancelAutoStart, reset drops _starter even when it has already fired, so the next
     * focus can start again. After a start fires, onNear's cancel returns false and the starter is
     * kept, which blocks any restart until unfocus.
     */
    @Override
    public void onUnfocus() {
        super.onUnfocus();

        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean canBeVisible = super.removeVisibilityBlocker(blocker);

        this.autoStart();

        return canBeVisible;
    }

    /**
     * Protected so subclasses can tighten the conditions; all three must hold for a start to be
     * scheduled.
     */
    protected boolean canAutoStart() {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
    }

    /**
     * A delay of zero or less runs the starter at once, on the calling thread when there is no
     * executor. A positive delay always goes through _executor, so it needs an executor to be
     * present.
     */
    private void autoStart() {
        if(_autoStart && _starter == null && canAutoStart()) {
            if(_autoStartDelay <= 0) {
                _starter = new DelayedStarter(0);

                if(_executor != null) {
                    this._executor.execute(_starter);
                } else {
                    _starter.run();
                }
            } else {
                _starter = new DelayedStarter(_autoStartDelay);
                this._executor.execute(_starter);
            }
        }
    }

    protected void resetAutoStart() {
        if(_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        if(_starter != null) {
            boolean starterCanceled = _starter.cancel();

            if(starterCanceled) {
                _starter = null;
            }
        }
    }

    /**
     * run and cancel share this object's monitor. wait releases it, so cancel can enter, set
     * _canceled and wake the waiting thread early. After waking, run checks again that the overlay
     * is in view and focused (but not the blockers) before it starts.
     */
    private class DelayedStarter implements Runnable {
        private int _delay;
        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay) {
            super();

            _delay = delay;
        }

        @Override
        public synchronized void run() {
            if(_delay > 0) {
                try {
                    // The wait may end early through notifyAll or an interrupt, and an interrupt
                    // is swallowed; the checks below decide either way.
                    this.wait(_delay);
                } catch(InterruptedException e) {}
            }

            if(!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                _hasStarted = true;

                onAutoStart();
            }
        }

        /**
         * Returns true when onAutoStart has not run yet. Because run is synchronized, a cancel
         * made during onAutoStart waits until it returns and then reports false.
         */
        public synchronized boolean cancel() {
            _canceled = true;
            this.notifyAll();

            return !_hasStarted;
        }
    }

    /**
     * The content must be an IOverlayView whose dynamic content is an Article, or the casts throw;
     * with no service this does nothing.
     */
    private void registerWithBindingService() {
        if(_bindingService == null) return;

        Article article = (Article) ((IOverlayView) this._content).getContentContext().getDynamicContent();
        Overlay data = ((IOverlayView) this._content).getData();
        this._bindingService.registerOverlay(article, data, this._content.getView());
    }

    /**
     * Uses the same article and overlay model as registration, so both calls refer to the same
     * entry.
     */
    private void unregisterWithBindingService() {
        if(_bindingService == null) return;

        Article article = (Article) ((IOverlayView) this._content).getContentContext().getDynamicContent();
        Overlay data = ((IOverlayView) this._content).getData();
        this._bindingService.unregisterOverlay(article, data);
    }
}
