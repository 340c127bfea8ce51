/*
 * Drives SwipeRefreshLayout's pull-to-refresh from the app's own gesture system instead of Android
 * touch dispatch. The view's own intercept and touch handlers return false; the listener from
 * getOnGestureListener builds MotionEvents from gesture callbacks and feeds them to the parent
 * class's intercept and touch logic. onDown sends a down, doScroll turns each vertical delta into
 * a move (or an up when another view changed the delta), and onUp sends the final up. The
 * OnDpsRefreshListener hears refreshUiShown when the parent first intercepts and refreshUiHidden
 * when the gesture ends without a refresh. It must be set through setOnRefreshListener before
 * gestures arrive.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;

//TODO: Test pull-to-refresh
public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {


        /**
         * Set only when the listener given to setOnRefreshListener also implements
         * OnDpsRefreshListener; the gesture callbacks call it unconditionally.
         */
        private OnDpsRefreshListener _listener;
        private boolean _scrollEnabled = true;

        public DpsSwipeRefreshView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            setClickable(true);
        }

        /**
         * Always false, so the parent treats the content as scrolled to the top and lets a
         * downward pull start the refresh.
         */
        @Override
        public boolean canChildScrollUp() {
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(final MotionEvent ev) {
            /**
             * This must be called to setup the UI. However, it is expected that, due to the interception,
             * this method will receive no touch events except for down.
             */
            return false;
        }

        /**
         * Real events reach the parent's onTouchEvent only through the gesture listener below,
         * which calls super directly.
         */
        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            return false;
        }

        /**
         * State here lasts for one gesture, from onDown to onUp.
         */
        private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            // Axis lock chosen by the first canScroll after onDown; a horizontal lock means no
            // descriptor is returned for the rest of the gesture.
            private boolean inScrollVerticalState = false;
            private boolean inScrollHorizontalState = false;
            private long _downTime = 0;
            // Position of the last event sent to the parent; doScroll derives each new position
            // from it.
            private Vector2D _latestPosition = new Vector2D(0, 0);
            private boolean _isIntercepted = false;
            // Delta offered in canScroll, compared in doScroll to detect that another view altered
            // it.
            private Vector2D _suggestedDelta = null;
            // True when the parent has no open down, so a later move must be preceded by a new
            // down.
            private boolean _upSent = true;

            @Override
            public boolean onDown(final MotionEvent e) {
                inScrollVerticalState = false;
                inScrollHorizontalState = false;
                _upSent = false;

                _downTime = e.getDownTime();
                // Keeps the original down time so that every event of this gesture shares it,
                // while the event time is the current uptime.
                processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0));
                return true;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                return false;
            }

            @Override
            public boolean onUp(final MotionEvent ev) {
                // Skips the up if doScroll already sent one after an interception.
                if (!_upSent) {
                    _upSent = true;
                    processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ev.getX(), ev.getY(), 0));
                }

                // No refresh was triggered, so the refresh UI is reported hidden.
                if (!isRefreshing()) {
                    _listener.refreshUiHidden();
                }

                // Clears per-gesture state so the next gesture starts from a fresh down.
                _downTime = 0;
                _latestPosition.set(0, 0);
                _isIntercepted = false;
                return true;
            }

            @Override
            public ScrollDescriptor canScroll(final Vector2D scrollDelta) {
                ScrollDescriptor sd = null;

                // When scrolling is disabled, null is returned and no scroll is claimed.
                if (_scrollEnabled) {
                    // Picks the axis once. For example, (12, 5) locks horizontal; (5, 5) or (3, 9)
                    // locks vertical, since ties fall to vertical.
                    if (!inScrollHorizontalState && !inScrollVerticalState) {
                        if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                            inScrollHorizontalState = true;
                        } else {
                            inScrollVerticalState = true;
                        }
                    }
                    // Vertical gestures claim the full delta as both delta and consumed.
                    if (!inScrollHorizontalState) {
                        sd = new ScrollDescriptor();
                        sd.delta.x = scrollDelta.x;
                        sd.delta.y = scrollDelta.y;
                        sd.consumed.x = scrollDelta.x;
                        sd.consumed.y = scrollDelta.y;

                        _suggestedDelta = new Vector2D(sd.delta);
                    }
                }
                return sd;
            }

            @Override
            public Vector2D allowScroll(final Vector2D scrollDelta) {
                return scrollDelta;
            }

            @Override
            public Vector2D doScroll(final Vector2D delta, final Vector2D scroll, final ScrollDescriptor descriptor) {
                boolean isBeingIntercepted = false;

                /**
                 * Check if the intercepting view has modified the scroll distance. This code relies on the fact that intercepting
                 * views modify the scroll delta of the base view (ie. us). If they modify it, then
                 * the following code makes the assumption that the intercepting view has taken the whole scroll.
                 */
                if (!_suggestedDelta.equals(delta)) {
                    isBeingIntercepted = true;
                }

                // Example: last position (100, 200) and delta (0, -30) give a move at (100, 230),
                // because the finger position is the last position minus the delta.
                long time = SystemClock.uptimeMillis();
                float x = _latestPosition.x - delta.x;
                float y = _latestPosition.y - delta.y;

                // After another view takes the scroll, the parent gets an up and the UI is hidden.
                // The reset flags let a later unaltered scroll restart with a fresh down.
                if (isBeingIntercepted) {
                    processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_UP, x, y, 0));
                    _listener.refreshUiHidden();
                    _upSent = true;
                    _isIntercepted = false;
                } else {
                    // Reopens the gesture at the last known position before moving, so the parent
                    // sees down then move.
                    if (_upSent) {
                        _upSent = false;
                        processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_DOWN, _latestPosition.x, _latestPosition.y, 0));
                    }
                    processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_MOVE, x, y, 0));
                }
                // The scroll amount is passed through unchanged; this view moves nothing itself.
                return scroll;
            }
            private void processMotionEvent(final MotionEvent e) {
                // The parent's coordinates are kept as whole pixels: 230.6 is stored as 231.
                _latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));
                // Before interception each event goes to the parent's onInterceptTouchEvent; the
                // first true result switches routing to onTouchEvent and reports the UI shown.
                if (_isIntercepted) {
                    DpsSwipeRefreshView.super.onTouchEvent(e);
                } else {
                    if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
                        _isIntercepted = true;
                        _listener.refreshUiShown();
                    }
                }
            }
        };

        @Override
        public OnGestureListener getOnGestureListener() {
            return _gestureListener;
        }

        @Override
        public void setOnRefreshListener(final SwipeRefreshLayout.OnRefreshListener listener) {
            super.setOnRefreshListener(listener);
            if (listener instanceof OnDpsRefreshListener) {
                _listener = (OnDpsRefreshListener) listener;
            }
        }

        /**
         * Read only by canScroll; a gesture already locked keeps its axis state.
         */
        public void setScrollEnabled(final boolean value) {
            _scrollEnabled = value;
        }

        /**
         * Adds show and hide notifications for the refresh UI to the standard refresh callback.
         */
        public interface OnDpsRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
            void refreshUiShown();

            void refreshUiHidden();
        }
}
