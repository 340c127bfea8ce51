/*
 * Shows one state view at a time out of a multi-state overlay's states. The state changes through
 * goToState, which taps, swipes, binding actions and PlaySlideshowTask all call on the main
 * thread. Each call updates _currentStateId, stores the new id in the data store, re-applies
 * lifecycle states to the state views, hands the visual switch to SlideshowAnimator and dispatches
 * a property change. The state views are built lazily by ensureStateViews, which runs on a size
 * change, when an action arrives or when the lifecycle delegate enters the window, and
 * MsoLifecycleDelegate keeps their lifecycle and ready state in step with this view's.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MatchOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MultiStateOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.IBindableOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.IOverlayActionTarget;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayBindingActionService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A multi-state overlay (a slideshow): one view per state, of which the current one shows. The
 * state changes by tap or swipe (when enabled), by actions (play, pause, stop, go to, next,
 * previous) and while playing, cross-fading when asked. The current state is published as the
 * "state" property and kept in the data store, so a view built again shows the same state. The
 * states' views are built once the overlay's size, and so its scale, is known.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener {

    /**
     * Builds the task that plays a multi-state overlay through its states.
     */
    public static class PlaySlideshowTaskFactory {

        /**
         * Each call returns a new task; MultiStateOverlayView.play cancels the previous task
         * before it asks for one.
         */
        PlaySlideshowTask create(MultiStateOverlayView view, ExecutionDelegate delegate) {
            return new PlaySlideshowTask(view, delegate);
        }
    }

    /**
     * Moves to the next state every transition delay, on the main thread, for loopCount passes
     * (until stopped when negative), ending on the last state or back on the first.
     */
    static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final ExecutionDelegate _delegate;
        /**
         * Counts the state changes still to make, from the value set in the constructor down to
         * zero; -1 means play until cancelled.
         */
        private int _remainingSteps;

        PlaySlideshowTask(MultiStateOverlayView view, ExecutionDelegate delegate) {
            _view = view;
            _delegate = delegate;
            MultiStateOverlay model = view._model;
            int count = view._stateIds.size();
            int index = Math.max(0, view._stateIds.indexOf(view._currentStateId));
            // Counts from the current state so a resumed slideshow does not replay whole passes.
            // With loopCount 2, three states, current index 1 and stopAtLast: 2*3-1-1 = 4 steps
            // (to index 2, 0, 1, 2), ending on the last state; without stopAtLast it is 5 steps,
            // ending on the first. A loopCount of 0 clamps to 0 steps.
            _remainingSteps = model.loopCount < 0 ? -1 : Math.max(0, model.loopCount * count - index - (model.stopAtLast ? 1 : 0));
        }

        void start() {
            // Zero steps, or fewer than two states, leaves nothing to move through, so the task
            // ends at once and the delegate hears done.
            if (_remainingSteps == 0 || _view._stateIds.size() < 2) {
                finish();
            } else {
                _view._threadUtils.postOnUiThread(this, _view._model.transitionDelay, true);
            }
        }

        @Override
        public void run() {
            // Always wraps, so after the last state the next step shows the first.
            _view.goToState(_view.nextStateId(1, true), null);
            if (_remainingSteps > 0) {
                _remainingSteps--;
            }
            // A count of -1 is never decremented, so that task keeps reposting itself until cancel
            // removes it.
            if (_remainingSteps == 0) {
                finish();
            } else {
                _view._threadUtils.postOnUiThread(this, _view._model.transitionDelay, true);
            }
        }

        /**
         * Removes the pending step and tells the action's delegate it was cancelled, not done;
         * stopPlaying clears _playTask before it calls this.
         */
        void cancel() {
            _view._threadUtils.removeUiThreadRunnable(this);
            if (_delegate != null) {
                _delegate.cancel();
            }
        }

        private void finish() {
            // Clears the slot only if no newer task has taken it, so an old task finishing cannot
            // drop the new one.
            if (_view._playTask == this) {
                _view._playTask = null;
            }
            if (_delegate != null) {
                _delegate.done();
            }
        }
    }

    /**
     * Filled in by the application graph in the constructor, before any transition can run.
     */
    @Inject
    SlideshowAnimator _slideshowAnimator;
    @Inject
    BackgroundExecutor _executor;

    private final CollectionContext _context;
    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay _model;
    private final IOverlayDataStore _data;
    private final OverlayFactory _overlayFactory;
    private final PlaySlideshowTaskFactory _playTaskFactory;
    private final ThreadUtils _threadUtils;
    /**
     * Fixes the order of the states, taken from the model's states map, for next, previous, play
     * and swipe steps.
     */
    private final List<String> _stateIds;
    /**
     * Keyed by state id and filled in _stateIds order; while it is empty, state changes only
     * update the id and the data store.
     */
    private final Map<String, StateView> _stateViews = new LinkedHashMap<String, StateView>();
    private final MsoLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;

    /**
     * The state shown, or to be shown once the views exist; it may be null when there is no saved
     * state and no initial state id.
     */
    private String _currentStateId;
    /**
     * At most one playing task; null while not playing.
     */
    private PlaySlideshowTask _playTask = null;
    /**
     * The horizontal scroll added up since the last touch down, read on release to decide whether
     * a swipe moves on.
     */
    private int _swipeDistance = 0;

    /**
     * Kept here because signals hold their handlers weakly.
     */
    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            updateReadyState();
        }
    };

    /**
     * All collaborators are passed in except the two injected fields; the state views are not
     * built here because the overlay's width is not yet known.
     */
    public MultiStateOverlayView(CollectionContext context, DynamicContentContext contentContext, MultiStateOverlay model,
            IOverlayDataStore data, OverlayFactory overlayFactory, PlaySlideshowTaskFactory playTaskFactory, SignalFactory signalFactory,
            ThreadUtils threadUtils) {
        super(context.getActivity());
        // Injection must come before _lifecycleDelegate is built below, since its super
        // constructor reads _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
        _contentContext = contentContext;
        _model = model;
        _data = data;
        _overlayFactory = overlayFactory;
        _playTaskFactory = playTaskFactory;
        _threadUtils = threadUtils;
        // Copies the keys so a state id maps to an index that stays the same.
        _stateIds = new ArrayList<String>(model.states.keySet());
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _lifecycleDelegate = new MsoLifecycleDelegate(context.getOverlayBindingActionService(), signalFactory);

        // A state saved by an earlier view of this overlay is restored only if it is a String and
        // still names one of the model's states; anything else falls back to initialStateId.
        Object saved = data != null ? data.retrieveDataForOverlay(model) : null;
        _currentStateId = saved instanceof String && model.states.containsKey(saved) ? (String) saved : model.initialStateId;

        if (model.contentDescriptionForAutomation != null) {
            setContentDescription(model.contentDescriptionForAutomation);
        }
    }

    // region states.........................................................................................................

    /**
     * Builds the states' views once the scale is known: from the layout params given to this
     * view, or else its laid-out size.
     */
    private void ensureStateViews() {
        // Runs at most once: once views exist, or while the model bounds give no width to scale
        // from, it returns.
        if (!_stateViews.isEmpty() || _model.bounds == null || _model.bounds.width() <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // Layout params set by the parent win over the laid-out width, so the views can be built
        // before the first layout pass; with neither, building waits for a later call.
        int width = params != null && params.width > 0 ? params.width : getWidth();
        if (width <= 0) {
            return;
        }
        // Scales the overlay's bounds to the view: bounds 1024 wide shown at 768 pixels gives
        // 0.75.
        float scale = (float) width / _model.bounds.width();
        for (String stateId : _stateIds) {
            StateView stateView = _overlayFactory.createStateView(_context, _contentContext, _model.states.get(stateId), scale, _data);
            // Each state view is given the overlay's top-left corner as its content origin.
            stateView.setContentOrigin(new Point(_model.bounds.left, _model.bounds.top));
            // Only the current state starts visible; the others stay INVISIBLE, so they keep their
            // layout size while hidden.
            stateView.setVisibility(stateId.equals(_currentStateId) ? View.VISIBLE : View.INVISIBLE);
            // Each state's readiness feeds back into this overlay's own ready state through
            // updateReadyState.
            stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
            _stateViews.put(stateId, stateView);
            addView(stateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The new views take this overlay's current lifecycle state at once, rather than waiting
        // for the next lifecycle change.
        applyLifecycleToStates();
        updateReadyState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The build is posted rather than done here, so the children are added after the layout
        // pass that reported the size.
        if (_stateViews.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    ensureStateViews();
                }
            });
        }
    }

    /**
     * The current state gets this overlay's lifecycle state; the others at most NEAR, so they are
     * loaded but not in view.
     */
    private void applyLifecycleToStates() {
        // Reads the overlay's own lifecycle state and window location; every state view is driven
        // from these.
        IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        WindowLocation location = _lifecycleDelegate.getWindowLocation();
        for (Map.Entry<String, StateView> entry : _stateViews.entrySet()) {
            IContentLifecycle.LifecycleState stateOfView = state;
            // Only the current state goes IN_VIEW. The others are held at NEAR so they stay loaded
            // for a quick switch, and states below IN_VIEW pass through unchanged.
            if (state == IContentLifecycle.LifecycleState.IN_VIEW && !entry.getKey().equals(_currentStateId)) {
                stateOfView = IContentLifecycle.LifecycleState.NEAR;
            }
            // States already at the wanted lifecycle are skipped; the others are applied one view
            // per call with priority 0.
            if (stateOfView != entry.getValue().getLifecycleDelegate().getLifecycleState()) {
                List<StateView> views = new ArrayList<StateView>();
                views.add(entry.getValue());
                StateView.applyLifecycle(views, stateOfView, 0, location);
            }
        }
    }

    /**
     * Mirrors the current state view's ready state onto the overlay. With no current id the
     * overlay counts as FULL. It is also FULL when the views exist but none matches the id. Before
     * the views are built, the ready state is left as it is.
     */
    private void updateReadyState() {
        StateView current = _currentStateId == null ? null : _stateViews.get(_currentStateId);
        if (current != null) {
            _lifecycleDelegate.setReadyState(current.getLifecycleDelegate().getReadyState());
        } else if (_currentStateId == null || !_stateViews.isEmpty()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
    }

    /**
     * The state step states away from the current one; with wrap it goes round, otherwise it stops
     * at the ends (null when there is no further state).
     */
    private String nextStateId(int step, boolean wrap) {
        if (_stateIds.isEmpty()) {
            return null;
        }
        // An unknown current id, for example null, gives the first state whatever the step.
        int index = _stateIds.indexOf(_currentStateId);
        if (index < 0) {
            return _stateIds.get(0);
        }
        int next = index + step;
        if (wrap) {
            // Wraps both ways: index 0 with step -1 over three states gives (-1 % 3 + 3) % 3 = 2,
            // the last state.
            next = (next % _stateIds.size() + _stateIds.size()) % _stateIds.size();
        } else if (next < 0 || next >= _stateIds.size()) {
            return null;
        }
        return _stateIds.get(next);
    }

    /**
     * Shows the state, cross-fading when the overlay asks for it; onEnd runs once it shows. Main
     * thread only.
     */
    private void goToState(String stateId, Runnable onEnd) {
        // Null, unknown ids and the current id change nothing, but onEnd still runs, so an
        // action's delegate always hears done.
        if (stateId == null || !_model.states.containsKey(stateId) || stateId.equals(_currentStateId)) {
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView(%s) goes from state %s to %s", _model.id, _currentStateId, stateId);
        // Either view may be null before the views are built; the animator then only shows or
        // hides the one it has.
        StateView from = _currentStateId == null ? null : _stateViews.get(_currentStateId);
        StateView to = _stateViews.get(stateId);
        // The id changes before the lifecycle is re-applied, so the new state gets IN_VIEW and the
        // old one drops to NEAR.
        _currentStateId = stateId;
        // Stored so a view built again for this overlay starts on this state, as read back in the
        // constructor.
        if (_data != null) {
            _data.storeDataForOverlay(_model, stateId);
        }
        applyLifecycleToStates();
        // A zero duration makes the animator switch at once and run onEnd straight away.
        _slideshowAnimator.transition(from, to, _model.crossFade ? _model.crossFadeDuration : 0, onEnd);
        updateReadyState();

        // Published as the overlay's state property so bindings can react to the new id.
        PropertyChange change = new PropertyChange();
        change.view = this;
        change.name = MultiStateOverlay.PROPERTY_STATE;
        change.value = stateId;
        _propertyChangeSignal.dispatch(change);
    }

    /**
     * Only one slideshow plays at a time: any running task is cancelled, and its delegate told so,
     * before the new one starts.
     */
    private void play(ExecutionDelegate delegate) {
        stopPlaying();
        _playTask = _playTaskFactory.create(this, delegate);
        _playTask.start();
    }

    private void stopPlaying() {
        if (_playTask != null) {
            PlaySlideshowTask task = _playTask;
            // The slot is cleared before cancel so the task's own checks no longer see itself as
            // current.
            _playTask = null;
            task.cancel();
        }
    }

    // endregion

    // region IOverlayActionTarget...........................................................................................

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type currentEvent) {
        // Every action runs on the main thread, the only thread that changes state, the play task
        // and the views.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds the views first if the size is already known, so an action arriving
                // before the overlay comes into view still switches visibly.
                ensureStateViews();
                // Wraps delegate.done so state changes report done once the new state has fully
                // shown, after any cross-fade.
                final Runnable done = new Runnable() {
                    @Override
                    public void run() {
                        delegate.done();
                    }
                };
                switch (action.type) {
                    // The play task reports done when it finishes its steps, or cancel if it is
                    // stopped first.
                    case PLAY:
                        play(delegate);
                        break;
                    // Pause and stop both end playback, and both report done at once.
                    case PAUSE:
                    case STOP:
                        stopPlaying();
                        delegate.done();
                        break;
                    case GOTO_STATE:
                        goToState(action.value, done);
                        break;
                    case NEXT_STATE:
                        goToState(nextStateId(1, true), done);
                        break;
                    case PREVIOUS_STATE:
                        goToState(nextStateId(-1, true), done);
                        break;
                    default:
                        delegate.done();
                        break;
                }
            }
        });
    }

    // endregion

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

    /**
     * Only children of state views already built are registered, so an unbuilt overlay registers
     * no children.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindings) {
        // The cast assumes this overlay's dynamic content is an Article.
        Article article = (Article) _contentContext.getDynamicContent();
        for (StateView stateView : _stateViews.values()) {
            for (IOverlayView child : stateView.getChildren()) {
                bindings.registerOverlay(article, child.getData(), child.getView());
            }
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindings) {
        Article article = (Article) _contentContext.getDynamicContent();
        for (StateView stateView : _stateViews.values()) {
            for (IOverlayView child : stateView.getChildren()) {
                bindings.unregisterOverlay(article, child.getData());
            }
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

    /**
     * Sums over the built state views only, so before the build the estimate is 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int estimate = 0;
        for (StateView stateView : _stateViews.values()) {
            estimate += stateView.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Reports true only if every state view accepted the layer type; all of them are still
        // asked even after one fails.
        boolean result = true;
        for (StateView stateView : _stateViews.values()) {
            result &= stateView.setLayerType(layerType);
        }
        return result;
    }

    // endregion

    // region gestures.......................................................................................................

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * A tap sends a click and, when enabled, moves on a state; a horizontal swipe (when enabled)
     * moves to the next or previous state, except past the ends when swipes stop there.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claims every touch down so later tap, scroll and release callbacks reach this
            // listener, and starts a fresh swipe count.
            _swipeDistance = 0;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The click event is sent on every tap, whether or not tapping is enabled.
            Event event = new Event();
            event.view = MultiStateOverlayView.this;
            event.type = OnEventOverlayBinding.Type.CLICK;
            _eventSignal.dispatch(event);
            // A tap moves on one state with wrap, and manual moves stop any playing slideshow.
            // When tapping is disabled the tap is left unconsumed.
            if (_model.tapEnabled) {
                stopPlaying();
                goToState(nextStateId(1, true), null);
                return true;
            }
            return false;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            // Declines the scroll, leaving it to others, when swipes are off, when the move is
            // mostly vertical, or when swipeStop leaves no state past the end in that direction.
            // Otherwise it takes the whole horizontal part.
            if (!_model.swipeEnabled || Math.abs(scrollDelta.x) <= Math.abs(scrollDelta.y)
                    || nextStateId(scrollDelta.x > 0 ? 1 : -1, !_model.swipeStop) == null) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.x = scrollDelta.x;
            descriptor.consumed.x = scrollDelta.x;
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            // Only the horizontal part is added up; it is read and reset in onUp.
            _swipeDistance += delta.x;
            return delta;
        }

        // Moves on when the swipe covered more than a fifth of the width: at 500 pixels wide, 500
        // / 5 = 100, so 101 pixels or more. A positive distance steps forward, a negative one
        // steps back.
        @Override
        public boolean onUp(MotionEvent ev) {
            // A swipe of a fifth of the width moves on.
            if (_model.swipeEnabled && Math.abs(_swipeDistance) > getWidth() / 5) {
                stopPlaying();
                goToState(nextStateId(_swipeDistance > 0 ? 1 : -1, !_model.swipeStop), null);
                _swipeDistance = 0;
                return true;
            }
            return false;
        }
    };

    // endregion

    /**
     * Registers the overlay while near, passes the lifecycle on to the states, plays on auto start
     * and stops playing once out of view.
     */
    private class MsoLifecycleDelegate extends OverlayLifecycleDelegate {

        /**
         * autoStart and autoStartDelay come from the model; _executor must already be injected.
         */
        MsoLifecycleDelegate(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
            super(MultiStateOverlayView.this, bindingService, _model.autoStart, _model.autoStartDelay, _context, _executor,
                    signalFactory);
        }

        @Override
        public void onAutoStart() {
            // Auto start plays with no delegate, so the task ends without telling anyone.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    play(null);
                }
            });
        }

        @Override
        public void onOutside() {
            super.onOutside();
            applyLifecycleToStates();
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            super.onFar(subPriority, location);
            // Reaching far or near builds the views if possible and brings the states up to this
            // lifecycle.
            onEnterWindow();
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            super.onNear(subPriority, location);
            onEnterWindow();
        }

        @Override
        public void onInView() {
            // The views are built before super so that what super triggers finds them present.
            ensureStateViews();
            super.onInView();
            applyLifecycleToStates();
        }

        /**
         * Leaving view stops playing, so a slideshow never advances off screen.
         */
        @Override
        public void onExitInView() {
            super.onExitInView();
            stopPlaying();
        }

        /**
         * Playback stops before the states drop to the overlay's new lifecycle state.
         */
        @Override
        public void onExitFar() {
            super.onExitFar();
            stopPlaying();
            applyLifecycleToStates();
        }

        /**
         * Shared by the far and near entries, so either one builds the views, re-adds the ready
         * handlers and re-applies the lifecycle.
         */
        private void onEnterWindow() {
            ensureStateViews();
            for (StateView stateView : _stateViews.values()) {
                // Exiting far drops the states' ready handlers, so coming back adds them again.
                stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
            }
            applyLifecycleToStates();
        }
    }
}
