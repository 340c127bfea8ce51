package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.UiUtils;

/**
 * Hands the gestures found by DpsGestureDetector to the views under the finger. On each down it
 * walks from the root view to the topmost visible view under the touch; every view on that path
 * that offers an OnGestureListener (through HasOnGestureListener, or by being one) and accepts
 * the down takes part in the gesture, the deepest first. A scroll is offered to them in that
 * order: each takes what it can through canScroll and passes the rest outward, and what an outer
 * view scrolls is first passed through allowScroll of every deeper view, so a child that handed a
 * scroll off can take it back. Double taps and pinches go to the deepest view that takes them.
 * An external listener (the HUD) sees every down and a confirmed single tap no view took.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * While null, no view is searched and only the external listener takes part.
     */
    private View _root = null;
    private OnGestureListener _externalListener = null;

    private final List<OnGestureListener> _gestureListeners = new ArrayList<OnGestureListener>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners = new ArrayList<ScaleGestureDetector.OnScaleGestureListener>();
    private ScaleGestureDetector.OnScaleGestureListener _activeScaleListener = null;

    /**
     * Set when the external listener took the down; the rest of that gesture is ignored.
     */
    private boolean _consumedExternally = false;
    /**
     * True from a down until its up; only then are listeners told onCancel.
     */
    private boolean _gestureInProgress = false;
    /**
     * Set when a view took the gesture's single tap; the external listener then does not hear it.
     */
    private boolean _tapTaken = false;

    /**
     * Fractions of a pixel not yet handed out in this gesture.
     */
    private float _remainderX = 0f;
    private float _remainderY = 0f;
    /**
     * Whole pixels handed out since the down, passed to every doScroll.
     */
    private final OnGestureListener.Vector2D _totalScroll = new OnGestureListener.Vector2D(0, 0);

    @Inject
    public DpsGestureListener() {
    }

    /**
     * The view whose hierarchy is searched for gesture listeners, normally the window's decor view.
     */
    public void setRoot(View root) {
        _root = root;
    }

    public void setExternalOnGestureListener(OnGestureListener listener) {
        _externalListener = listener;
    }

    /**
     * Cancels a gesture in progress and forgets its listeners.
     */
    public void reset() {
        // _tapTaken and the scroll remainders are left as they are; the next down resets them.
        cancelGesture();
        _activeScaleListener = null;
        _consumedExternally = false;
    }

    private void cancelGesture() {
        if (_gestureInProgress) {
            // Walks a copy, so the list may change while the listeners are told.
            for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureListeners)) {
                listener.onCancel();
            }
        }
        // The listeners are dropped only here. After an up they stay, since taps are confirmed and
        // double taps seen after the finger lifts.
        _gestureInProgress = false;
        _gestureListeners.clear();
        _doubleTapListeners.clear();
        _scaleListeners.clear();
    }

    /**
     * The views from the root down to the topmost visible view under the screen point, deepest
     * first.
     */
    private List<View> findViewsUnder(float screenX, float screenY) {
        List<View> path = new ArrayList<View>();
        View view = _root;
        while (view != null) {
            // Each deeper view goes to the front, so the path ends with the root.
            path.add(0, view);
            View next = null;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // The last child is drawn on top, so children are tried from the last. Only the
                // first hit is followed; siblings beneath it are not.
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    if (UiUtils.childViewVisibilityTest(child) && UiUtils.childViewHitTest(child, screenX, screenY)) {
                        next = child;
                        break;
                    }
                }
            }
            view = next;
        }
        return path;
    }

    private static OnGestureListener gestureListenerOf(View view) {
        // A HasOnGestureListener wins over the view itself being a listener, and may yield null.
        if (view instanceof HasOnGestureListener) {
            return ((HasOnGestureListener) view).getOnGestureListener();
        } else if (view instanceof OnGestureListener) {
            return (OnGestureListener) view;
        }
        return null;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A gesture that never saw its up is cancelled before the next one starts.
        cancelGesture();
        _activeScaleListener = null;
        _consumedExternally = false;
        _tapTaken = false;
        _remainderX = 0f;
        _remainderY = 0f;
        _totalScroll.set(0, 0);

        // The external listener is asked first. If it takes the down, no view hears anything of
        // this gesture.
        if (_externalListener != null && _externalListener.onDown(e)) {
            DpsLog.v(DpsLogCategory.GESTURE, "Down taken by the external listener");
            _consumedExternally = true;
            return true;
        }

        for (View view : findViewsUnder(e.getRawX(), e.getRawY())) {
            OnGestureListener listener = gestureListenerOf(view);
            // Only views that accept the down take part in taps, scrolls and flings. Double tap
            // and pinch listeners join without being asked.
            if (listener != null && listener.onDown(e)) {
                _gestureListeners.add(listener);
            }
            if (view instanceof HasOnDoubleTapListener) {
                GestureDetector.OnDoubleTapListener doubleTapListener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
                if (doubleTapListener != null) {
                    _doubleTapListeners.add(doubleTapListener);
                }
            }
            if (view instanceof HasOnScaleGestureListener) {
                ScaleGestureDetector.OnScaleGestureListener scaleListener = ((HasOnScaleGestureListener) view).getOnScaleGestureListener();
                if (scaleListener != null) {
                    _scaleListeners.add(scaleListener);
                }
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "Down: %d gesture listeners", _gestureListeners.size());
        _gestureInProgress = true;
        return true;
    }

    /**
     * Called by the detector when the last finger lifts, after any tap or fling.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        if (!_consumedExternally) {
            for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureListeners)) {
                // Every listener hears the up, because |= does not stop at the first true.
                handled |= listener.onUp(e);
            }
        }
        _gestureInProgress = false;
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (!_consumedExternally) {
            for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureListeners)) {
                listener.onShowPress(e);
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!_consumedExternally) {
            for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureListeners)) {
                // The deepest listener that takes the tap ends the loop, so outer ones don't hear
                // it.
                if (listener.onSingleTapUp(e)) {
                    _tapTaken = true;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // No scroll goes through while a pinch is active.
        if (_consumedExternally || _activeScaleListener != null) {
            return false;
        }

        // Whole pixels are handed out; the fractions are carried to the next event.
        _remainderX += distanceX;
        _remainderY += distanceY;
        // For example, three moves of 0.4 px: 0.4 rounds to 0; 0.8 rounds to 1, leaving -0.2; then
        // 0.2 rounds to 0.
        OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D(Math.round(_remainderX), Math.round(_remainderY));
        _remainderX -= delta.x;
        _remainderY -= delta.y;
        // Moves under half a pixel are held back and reported as not handled.
        if (delta.equals(0, 0)) {
            return false;
        }
        // Counts every pixel handed out, including those no listener takes.
        _totalScroll.offset(delta.x, delta.y);

        // Each listener, deepest first, takes what it can of what is left.
        List<OnGestureListener> scrollers = new ArrayList<OnGestureListener>();
        List<OnGestureListener.ScrollDescriptor> descriptors = new ArrayList<OnGestureListener.ScrollDescriptor>();
        List<Integer> depths = new ArrayList<Integer>();
        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(delta);
        // Outer listeners are not asked once nothing is left.
        for (int i = 0; i < _gestureListeners.size() && !remaining.equals(0, 0); i++) {
            OnGestureListener listener = _gestureListeners.get(i);
            // Each listener is given a copy, so it cannot change what is left.
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(remaining));
            // A null descriptor, or one that consumed nothing, leaves the listener out.
            if (descriptor != null && !descriptor.consumed.equals(0, 0)) {
                scrollers.add(listener);
                descriptors.add(descriptor);
                // An index into _gestureListeners, which must not change until the scrolls are
                // done.
                depths.add(i);
                remaining.offset(-descriptor.consumed.x, -descriptor.consumed.y);
            }
        }

        // What an outer listener scrolls passes through every deeper listener first.
        for (int s = 0; s < scrollers.size(); s++) {
            // All canScroll calls come before any doScroll, so every answer reflects the state
            // before this event.
            OnGestureListener.ScrollDescriptor descriptor = descriptors.get(s);
            OnGestureListener.Vector2D amount = new OnGestureListener.Vector2D(descriptor.consumed);
            // Each deeper listener, deepest first, may change the amount. The deepest scroller's
            // amount passes through only the listeners before it, which consumed nothing.
            for (int i = 0; i < depths.get(s); i++) {
                amount = _gestureListeners.get(i).allowScroll(amount);
            }
            scrollers.get(s).doScroll(amount, new OnGestureListener.Vector2D(_totalScroll), descriptor);
        }
        // Whatever no listener consumed is dropped, not carried to the next event.
        return !scrollers.isEmpty();
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (!_consumedExternally) {
            for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureListeners)) {
                listener.onLongPress(e);
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!_consumedExternally && _activeScaleListener == null) {
            for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureListeners)) {
                // The deepest listener that takes the fling stops the loop.
                if (listener.onFling(e1, e2, velocityX, velocityY)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Views hear it first. The external listener hears it only when no view took the tap, and
        // only if it is also an OnDoubleTapListener. After an external down this list is empty.
        for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapListeners)) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        if (!_tapTaken && _externalListener instanceof GestureDetector.OnDoubleTapListener) {
            return ((GestureDetector.OnDoubleTapListener) _externalListener).onSingleTapConfirmed(e);
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (!_consumedExternally) {
            for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapListeners)) {
                if (listener.onDoubleTap(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (!_consumedExternally) {
            for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapListeners)) {
                if (listener.onDoubleTapEvent(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The deepest pinch listener that accepts gets the whole pinch; the others hear nothing of
        // it.
        _activeScaleListener = null;
        if (!_consumedExternally) {
            for (ScaleGestureDetector.OnScaleGestureListener listener : _scaleListeners) {
                if (listener.onScaleBegin(detector)) {
                    _activeScaleListener = listener;
                    break;
                }
            }
        }
        return _activeScaleListener != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _activeScaleListener != null && _activeScaleListener.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_activeScaleListener != null) {
            _activeScaleListener.onScaleEnd(detector);
            // Cleared so scrolls and flings go through again.
            _activeScaleListener = null;
        }
    }
}
