/*
 * A RecyclerView whose touch handling is, by default, replaced by a gesture listener exposed
 * through getOnGestureListener. onTouchEvent reaches RecyclerView's own handling only when custom
 * gestures are turned off. The listener locks each gesture to one axis on its first scroll delta,
 * scrolls the list itself in doScroll, and through canScroll reports only the part of a vertical
 * delta that fits the remaining scroll range. An overrun marks the scroll as handed off, and
 * allowScroll then sums further vertical movement until it crosses back over the hand-off point.
 * onDown resets this per-gesture state, and onUp calls the overridable trackScroll after a
 * vertical gesture.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;

public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {
    private boolean _customGesturesEnabled = true;

    public DpsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    protected boolean canScrollVertically() {
        // False when range equals extent, meaning all content already fits the viewport; for
        // example range 800 and extent 800 gives false.
        return computeVerticalScrollRange() != computeVerticalScrollExtent();
    }

    protected void trackScroll() {
    }

    public void setCustomGesturesEnabled(boolean customGesturesEnabled) {
        _customGesturesEnabled = customGesturesEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While custom gestures are enabled the event is never passed to RecyclerView, so its
        // built-in scrolling stays idle and the gesture listener drives movement instead.
        return !_customGesturesEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;

        private int verticalHandoffDistance = 0;
        private boolean hasHandedOffScroll = false;
        private boolean handoffUp = false;

        @Override
        public boolean onDown(MotionEvent event) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            hasHandedOffScroll = false;
            verticalHandoffDistance = 0;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Only vertical flings are performed, with velocityY's sign flipped. A gesture locked
            // horizontal, or content that fits, returns false.
            return canScrollVertically() && !inScrollHorizontalState
                    ? fling(0, (int) -velocityY)
                    : false;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            // Only gestures locked to the vertical axis report to trackScroll.
            if (inScrollVerticalState) {
                trackScroll();
            }
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // The axis is fixed once per gesture; a tie such as (5, 5) locks vertical.
            if (!inScrollHorizontalState && !inScrollVerticalState) {
                if (Math.abs(delta.x) > Math.abs(delta.y)) {
                    inScrollHorizontalState = true;
                } else {
                    inScrollVerticalState = true;
                }
            }
            ScrollDescriptor descriptor = null;

            if (!hasHandedOffScroll) {
                descriptor = new ScrollDescriptor();

                if (!hasHandedOffScroll) {
                    if (inScrollHorizontalState) {
                        // In horizontal scroll state only the vertical delta
                        // is consumed.
                        descriptor.delta.y = delta.y;
                    } else {
                        // In vertical scroll state the vertical delta is clamped
                        // to the remaining scroll range; any remainder is
                        // handed off.
                        int scrollY = computeVerticalScrollOffset();
                        int scrollRange = computeVerticalScrollRange();
                        int scrollExtent = computeVerticalScrollExtent();

                        // The horizontal part of the delta passes through untouched in vertical
                        // state.
                        descriptor.delta.x = delta.x;
                        if (delta.y > 0) {
                            // Clamped to the remaining distance, never below 0; with range 1000,
                            // extent 200, offset 750 and delta.y 80 only 50 is taken and the rest is
                            // handed off.
                            descriptor.delta.y = Math.min(delta.y, Math.max(0, scrollRange - scrollExtent - scrollY));
                        } else {
                            // An upward delta is limited to the current offset. With offset 30 and
                            // delta.y -50, only -30 is taken, which triggers a hand-off.
                            descriptor.delta.y = Math.max(delta.y, -1 * scrollY);
                        }
                    }
                    // Any clamping marks a hand-off, and the direction is recorded: a positive
                    // delta sets handoffUp false, and zero or negative sets it true.
                    if (descriptor.delta.y != delta.y) {
                        hasHandedOffScroll = true;
                        if (delta.y > 0) {
                            handoffUp = false;
                        } else {
                            handoffUp = true;
                        }
                    }

                    // consumed is the same Vector2D object as descriptor.delta, not a copy.
                    descriptor.consumed = descriptor.delta;
                }
                // A zero consumption returns null. Once handed off, canScroll returns null until
                // allowScroll ends the hand-off.
                if (descriptor.consumed.equals(0, 0)) {
                    descriptor = null;
                }
            }
            return descriptor;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            if (!hasHandedOffScroll) {
                return delta;
            }

            // Take handoffUp false, starting from 0. A delta of +10 makes the sum 10. A following
            // -25 makes it -15, which ends the hand-off and returns y = -25 - (-15) = -10, the
            // part that brings the sum back to zero.
            verticalHandoffDistance += delta.y;
            if ((handoffUp && verticalHandoffDistance > 0)
                    || (!handoffUp && verticalHandoffDistance < 0)) {
                hasHandedOffScroll = false;
                Vector2D subDelta = new Vector2D(delta.x, delta.y - verticalHandoffDistance);

                verticalHandoffDistance = 0;
                return subDelta;
            }
            return delta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D big,
                                 ScrollDescriptor d) {
            if (inScrollVerticalState) {
                // Only vertical gestures move the list, and the given delta is returned unchanged
                // in both states.
                scrollBy(0, delta.y);
            }
            return delta;
        }
    };
}
