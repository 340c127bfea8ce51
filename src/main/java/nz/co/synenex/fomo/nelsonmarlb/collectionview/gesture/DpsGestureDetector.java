/*
 * Wraps the platform GestureDetector so that a two-finger pinch goes to a scale detector and every
 * other touch goes to the base detector and the shared listener. Each touch sequence sets a flag
 * for whether a pointer is down. A second flag records scaling and stays true for 100 ms after the
 * last finger lifts. A weakly held set of views in motion is kept alongside the detector, and
 * reset clears it together with the listener's state.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsGestureDetector
        extends GestureDetector {
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and callers may also overwrite it
     * through setDpsHandlingPointer.
     */
    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;
    /**
     * Weak keys let a view be garbage collected without a matching removeViewInMotion call.
     */
    private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Posted 100 ms after ACTION_UP, so isScaling keeps reporting a just-finished pinch for that
     * long.
     */
    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };
    // One handler, so a pending reset can be removed again on the next touch.
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private DpsGestureListener _gestureListener;
    private DpsScaleGestureDetector _scaleGestureDetector;

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        // Long press is turned off, so a held finger never reaches the listener's long-press
        // callback.
        setIsLongpressEnabled(false);
        _gestureListener = listener;
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean processed = false;

        // The scale detector sees every event first, so it keeps tracking pointers even when the
        // base detector handles the event.
        _scaleGestureDetector.onTouchEvent(e);
        // With two pinching fingers the base detector is skipped. A third finger makes the count
        // 3, and events fall through to the base detector again.
        if (_scaleGestureDetector.isInProgress() && e.getPointerCount() == 2) {
            _isScaling = true;
            processed = true;
        } else {
            processed |= super.onTouchEvent(e);
        }

        int action = e.getActionMasked();
        Handler uiHandler = _uiHandler;
        if (action == MotionEvent.ACTION_DOWN) {
            _dpsHandlingPointer = true;
            _isScaling = false;
            // Removes a reset still pending from the previous gesture, which would otherwise clear
            // isScaling if a pinch starts within 100 ms.
            uiHandler.removeCallbacks(_resetIsScaling);
        } else if (action == MotionEvent.ACTION_UP) {
            processed |= _gestureListener.onUp(e);
            _dpsHandlingPointer = false;
            uiHandler.postDelayed(_resetIsScaling, 100);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel schedules no reset, so isScaling keeps its value until the next ACTION_DOWN.
            _dpsHandlingPointer = false;
        }
        return processed;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean newValue) {
        _dpsHandlingPointer = newValue;
    }

    public boolean isScaling() {
        return _isScaling;
    }

    public void addViewInMotion(View view) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.add(view);
        }
    }

    public void removeViewInMotion(View view) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.remove(view);
        }
    }

    /**
     * Only the view set and the listener are cleared; both flags keep their values.
     */
    public void reset() {
        _viewsInMotion.clear();
        _gestureListener.reset();
    }
}
