package nz.co.synenex.fomo.nelsonmarlb.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnDoubleTapListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnScaleGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.UiUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ScrollerFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Scrolls its one child, the content, in both directions and zooms it by pinch or double tap. The
 * content keeps its laid-out size and is drawn scaled by the zoom from its top left; its own
 * coordinates are the unzoomed ones. Gestures come through the app's gesture listener: a scroll
 * the content cannot take is passed on to the views around it. Scalable content within is told the
 * zoom and what part of it shows.
 */
public class ScrollView2D extends FrameLayout implements OnGestureListener, HasOnDoubleTapListener, HasOnScaleGestureListener {

    /**
     * Told of scrolling and zooming; all calls come on the main thread.
     */
    public interface Listener {
        /**
         * Called on every scroll offset change, including each step of a fling.
         */
        void onScrollChanged(ScrollView2D scrollView);

        /**
         * Once a scroll or fling has come to rest.
         */
        void onScrollEnd(ScrollView2D scrollView);

        void onScaleChanged(ScrollView2D scrollView, boolean onScaleEnd);
    }

    private static final long SCROLL_END_DELAY_MS = 100L;
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    @Inject
    protected ThreadUtils _threadUtils;
    @Inject
    DpsGestureDetector _gestureDetector;
    @Inject
    ScrollerFactory _scrollerFactory;

    private final OverScroller _scroller;
    private final List<Listener> _listeners = new ArrayList<Listener>();
    private float _scale = MIN_SCALE;
    private boolean _zoomEnabled = true;
    private boolean _flinging = false;

    /**
     * Posted after each scroll change, SCROLL_END_DELAY_MS later. When zoomed in, it also tells
     * scalable content the final viewport, marked as a scale end.
     */
    private final Runnable _scrollEndRunnable = new Runnable() {
        @Override
        public void run() {
            // Iterates over a copy, so a listener may add or remove listeners during the call.
            for (Listener listener : new ArrayList<Listener>(_listeners)) {
                listener.onScrollEnd(ScrollView2D.this);
            }
            if (_scale > 1f) {
                dispatchScaleToContent(true);
            }
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The injection above must come first: it sets _scrollerFactory.
        _scroller = _scrollerFactory.createOverScroller(context);
    }

    // region properties.....................................................................................................

    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        _listeners.remove(listener);
    }

    public View getContentView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public float getScale() {
        return _scale;
    }

    /**
     * Zooms to the given scale (kept within the limits), keeping the content point at the view's
     * top left where it is.
     */
    public void setScale(float scale) {
        setScale(scale, 0f, 0f, true);
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        _zoomEnabled = zoomEnabled;
    }

    /**
     * The part of the content that shows, in the content's own (unzoomed) coordinates.
     */
    public Rect getViewport() {
        // Scroll offsets are in zoomed pixels, so they are divided by the scale. At scale 2, with
        // scrollX 300 and width 400, the result is 150..350.
        return new Rect(Math.round(getScrollX() / _scale), Math.round(getScrollY() / _scale),
                Math.round((getScrollX() + getWidth()) / _scale), Math.round((getScrollY() + getHeight()) / _scale));
    }

    /**
     * Scrolls so that the given content point (unzoomed) shows at the view's top left, as far as
     * the content reaches.
     */
    public void scrollToContentPoint(int x, int y) {
        // Content points scale to scroll offsets; scrollTo clamps the result to the scrollable
        // range.
        scrollTo(Math.round(x * _scale), Math.round(y * _scale));
    }

    // endregion

    // region layout and scrolling...........................................................................................

    /**
     * The content is measured as its layout params ask, without the limits of this view's size.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec,
            int heightUsed) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Margins and used space are ignored. WRAP_CONTENT measures unbounded, so the content may
        // be larger than this view.
        child.measure(childSpec(lp.width, MeasureSpec.getSize(parentWidthMeasureSpec)),
                childSpec(lp.height, MeasureSpec.getSize(parentHeightMeasureSpec)));
    }

    private static int childSpec(int size, int parentSize) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        } else if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            // Non-negative sizes are exact and MATCH_PARENT takes the parent's size. Anything else
            // is left unbounded.
            return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = getContentView();
        if (content != null) {
            // Pivot at top left, so the zoomed content starts at 0,0 as the scroll and viewport
            // arithmetic assume. The scale is applied again because the content may be new.
            content.setPivotX(0f);
            content.setPivotY(0f);
            content.setScaleX(_scale);
            content.setScaleY(_scale);
        }
        // The content or this view may have changed size.
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll path, including fling steps, scrollBy and zooming, goes through this clamp
        // to [0, max].
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (Listener listener : new ArrayList<Listener>(_listeners)) {
            listener.onScrollChanged(this);
        }
        _threadUtils.postOnUiThread(_scrollEndRunnable, SCROLL_END_DELAY_MS, true);
    }

    @Override
    public void computeScroll() {
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (_flinging) {
            _flinging = false;
            // The fling has ended, so this view leaves the detector's views in motion, added in
            // onFling.
            _gestureDetector.removeViewInMotion(this);
        }
    }

    private int getMaxScrollX() {
        View content = getContentView();
        // The zoomed content size less the view size; zero when the content fits. A content width
        // of 1000 at scale 2 in an 800-pixel view gives 1200.
        return content == null ? 0 : Math.max(0, Math.round(content.getWidth() * _scale) - getWidth());
    }

    private int getMaxScrollY() {
        View content = getContentView();
        return content == null ? 0 : Math.max(0, Math.round(content.getHeight() * _scale) - getHeight());
    }

    private void stopFling() {
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
        if (_flinging) {
            _flinging = false;
            _gestureDetector.removeViewInMotion(this);
        }
    }

    // endregion

    // region OnGestureListener..............................................................................................

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch stops any running fling.
        stopFling();
        return true;
    }

    @Override
    public boolean onUp(MotionEvent ev) {
        return false;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Flings when the content can move the way the fling goes; otherwise leaves it to the views
     * around.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only the dominant axis decides. A negative velocity means the finger moves left or up,
        // so the offset must be able to grow.
        boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
        boolean canMove = horizontal
                ? (velocityX < 0 ? getScrollX() < getMaxScrollX() : getScrollX() > 0)
                : (velocityY < 0 ? getScrollY() < getMaxScrollY() : getScrollY() > 0);
        if (!canMove) {
            // At the edge the fling goes unused, so the views around can take it.
            return false;
        }
        // Velocities are negated because the scroll offset moves against the finger.
        _scroller.fling(getScrollX(), getScrollY(), Math.round(-velocityX), Math.round(-velocityY), 0, getMaxScrollX(), 0,
                getMaxScrollY());
        _flinging = true;
        _gestureDetector.addViewInMotion(this);
        postInvalidateOnAnimation();
        return true;
    }

    /**
     * Takes as much of the delta as the content can still scroll.
     */
    @Override
    public ScrollDescriptor canScroll(Vector2D scrollDelta) {
        // Each axis is clamped to what is left before the edges. At scrollX 0, a delta of -30
        // gives 0. Null means nothing can be taken, so the scroll passes on.
        int x = Math.max(-getScrollX(), Math.min(scrollDelta.x, getMaxScrollX() - getScrollX()));
        int y = Math.max(-getScrollY(), Math.min(scrollDelta.y, getMaxScrollY() - getScrollY()));
        if (x == 0 && y == 0) {
            return null;
        }
        ScrollDescriptor descriptor = new ScrollDescriptor();
        descriptor.delta.set(x, y);
        descriptor.consumed.set(x, y);
        return descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D scroll) {
        return scroll;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        // scrollBy goes through the clamping scrollTo.
        scrollBy(delta.x, delta.y);
        return delta;
    }

    // endregion

    // region double tap and scale...........................................................................................

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _doubleTapListener;
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        return _scaleListener;
    }

    private final GestureDetector.OnDoubleTapListener _doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        /**
         * Zooms in on the tapped point, or back out when zoomed in.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!_zoomEnabled) {
                return false;
            }
            // Raw screen coordinates less this view's screen position give the tap in view
            // coordinates.
            int[] location = new int[2];
            getLocationOnScreen(location);
            // Any zoom above the minimum goes back to 1; otherwise 2, capped at MAX_SCALE.
            float target = _scale > MIN_SCALE ? MIN_SCALE : Math.min(MAX_SCALE, MIN_SCALE * DOUBLE_TAP_SCALE);
            setScale(target, e.getRawX() - location[0], e.getRawY() - location[1], true);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener _scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        private final int[] _location = new int[2];

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (_zoomEnabled) {
                stopFling();
                // Focus points are taken as window coordinates; this view's window position is
                // subtracted from them.
                getLocationInWindow(_location);
                return true;
            }
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Not an end, so content is only told the interim zoom.
            setScale(_scale * detector.getScaleFactor(), detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], false);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The same scale again, to report the end. With onScaleEnd set, listeners and content
            // are told even though the scale did not change.
            setScale(_scale, detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], true);
        }
    };

    /**
     * Zooms keeping the content point under (focusX, focusY), in this view's coordinates, in place.
     */
    private void setScale(float scale, float focusX, float focusY, boolean onScaleEnd) {
        float newScale = Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));
        // The content point under the focus must be found with the old scale, before _scale
        // changes.
        float contentX = (getScrollX() + focusX) / _scale;
        float contentY = (getScrollY() + focusY) / _scale;
        float oldScale = _scale;
        _scale = newScale;

        View content = getContentView();
        if (content != null) {
            content.setPivotX(0f);
            content.setPivotY(0f);
            content.setScaleX(_scale);
            content.setScaleY(_scale);
        }
        // The point is kept under the focus. From scale 1 to 2, with scrollX 0 and focusX 100,
        // scrollX becomes 100, before clamping.
        scrollTo(Math.round(contentX * _scale - focusX), Math.round(contentY * _scale - focusY));

        // Listeners and content hear only of a real change, or of the end of a gesture.
        if (oldScale != newScale || onScaleEnd) {
            DpsLog.v(DpsLogCategory.SCROLL_VIEW, "ScrollView2D scale %f (end: %b)", _scale, onScaleEnd);
            for (Listener listener : new ArrayList<Listener>(_listeners)) {
                listener.onScaleChanged(this, onScaleEnd);
            }
            dispatchScaleToContent(onScaleEnd);
        }
    }

    /**
     * Tells each scalable view within the content (not those inside another scalable view) the
     * zoom and the part of it that shows, in its own coordinates.
     */
    private void dispatchScaleToContent(boolean onScaleEnd) {
        View content = getContentView();
        if (content instanceof ViewGroup) {
            dispatchScale((ViewGroup) content, 0, 0, getViewport(), onScaleEnd);
        }
    }

    private void dispatchScale(ViewGroup group, int offsetX, int offsetY, Rect viewport, boolean onScaleEnd) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            int left = offsetX + child.getLeft();
            int top = offsetY + child.getTop();
            if (child instanceof IScalableContent) {
                Rect childViewport = new Rect();
                // The child's bounds are in content coordinates, built by adding up parent
                // offsets. Its viewport is in its own coordinates, and the anchor scale given is
                // 1.
                UiUtils.setChildViewportRectRelativeToParentViewportRect(new Rect(left, top, left + child.getWidth(), top + child.getHeight()),
                        viewport, childViewport);
                ((IScalableContent) child).setScalingFactor(1f, _scale, childViewport, onScaleEnd);
            } else if (child instanceof ViewGroup && !(child instanceof ScrollView2D)) {
                // Scalable views and nested ScrollView2Ds are not entered; only plain groups are
                // searched.
                dispatchScale((ViewGroup) child, left, top, viewport, onScaleEnd);
            }
        }
    }

    // endregion
}
