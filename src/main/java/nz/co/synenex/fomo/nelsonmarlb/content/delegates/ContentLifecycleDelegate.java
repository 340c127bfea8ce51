/*
 * Tracks where one piece of content sits relative to the visible window. It records the current
 * and previous LifecycleState, the window location, and a LoadPriority that is rebuilt whenever
 * the state or sub-priority changes. Each on* transition saves the old state in _prevState first,
 * so leaving IN_VIEW by any route calls the onExitInView hook that subclasses override.
 * Ready-state changes go out through a ready-to-display signal, whose handlers are mirrored in a
 * set to block duplicates and are all dropped on onExitFar. Visibility blockers hide the content
 * view while at least one is held, and each new visibility is dispatched on a second signal.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public class ContentLifecycleDelegate implements IContentLifecycle {
    /**
     * Null until the first onFar, onNear or onInView, and set back to null by onExitFar.
     */
    protected LoadPriority _loadPriority;
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    /**
     * State before the latest transition; the checks that decide whether to call onExitInView
     * compare against it.
     */
    protected LifecycleState _prevState = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * Owners currently keeping the view hidden; the view is shown again only when this set becomes
     * empty.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;

    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to the signal, so each handler is registered once and a removal
     * reaches the signal only for a known handler.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(final IContent content,
                                    final LoadPriority.ContentType contentType,
                                    final SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    /**
     * Clears the location but keeps the last load priority, unlike onExitFar.
     */
    @Override
    public void onOutside() {
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        _location = null;

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onFar(final int subPriority,
                      final WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;
        updateLoadPriority(subPriority);

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onNear(final int subPriority,
                       final WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(subPriority);

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    /**
     * Always uses sub-priority 0, and never calls onExitInView, even when entered again from
     * IN_VIEW.
     */
    @Override
    public void onInView() {
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        updateLoadPriority(0);
    }

    /**
     * Final teardown: drops the load priority and every ready-to-display handler, so handlers must
     * be added again if the content returns.
     */
    @Override
    public void onExitFar() {
        _prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    /**
     * Empty hook, called by onOutside, onFar, onNear and onExitFar whenever the previous state was
     * IN_VIEW.
     */
    @Override
    public void onExitInView() {

    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    /**
     * Dispatches only on a real change, so setting FULL twice notifies handlers once; the
     * dispatched value is the content, not the state, and handlers read getReadyState for it.
     */
    @Override
    public void setReadyState(final ReadyState state) {
        synchronized (_readyState) {
            if (_readyState != state) {
                _readyState = state;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(final Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(final Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
        synchronized (_readyState) {
            return _readyState;
        }
    }

    /**
     * Returns true only when this blocker is the first one, which is when the view is hidden. A
     * second, different blocker is stored but returns false, and adding the same blocker again
     * returns false and changes nothing. Example: add A gives true (INVISIBLE), add B gives false,
     * remove A gives false, remove B gives true (VISIBLE).
     */
    @Override
    public boolean addVisibilityBlocker(final Object blocker) {
        boolean added = true;

        if (_visibilityBlockers.add(blocker) && _visibilityBlockers.size() == 1) {
            setContentVisibility(blocker, View.INVISIBLE);
        } else {
            added = false;
        }

        return added;
    }

    /**
     * Returns true only when the last blocker leaves and the view becomes VISIBLE; an unknown
     * blocker returns false.
     */
    @Override
    public boolean removeVisibilityBlocker(final Object blocker) {
        boolean removed = false;

        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
            setContentVisibility(blocker, View.VISIBLE);
            removed = true;
        }

        return removed;
    }

    /**
     * The blocker argument is not read here; listeners receive the visibility after the view has
     * already been changed.
     */
    protected void setContentVisibility(final Object blocker, final int visibility) {
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    /**
     * Allocates a new LoadPriority only when type, state or sub-priority differs from the current
     * one; e.g. onNear(2) twice keeps one object, and a following onNear(3) replaces it.
     */
    protected void updateLoadPriority(final int subPriority) {
        if (_loadPriority == null ||
                _loadPriority.getContentType() != _contentType ||
                _loadPriority.getLifecycleState() != _state ||
                _loadPriority.getSubPriority() != subPriority) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
