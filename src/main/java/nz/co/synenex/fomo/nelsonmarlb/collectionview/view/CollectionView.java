/*
 * Maps a page index and page range onto the horizontal scroll of the pages container, where page n
 * sits at scroll n times the view width. Two paths move that scroll. scrollToPage jumps to a page
 * or animates to it. The gesture listener drags the container within the range and, when the
 * gesture ends, animates it onto a page and tells the listener. Both paths share _currentPage and
 * _settleAnimator. A size change re-applies _currentPage at the new width. onFinishInflate must
 * run before any page or scroll call, since it finds the two child views.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * The view of one CollectionFragment. The entity views of the collection's viewable elements sit
 * side by side in a page container, one view width apart, and the container scrolls so the
 * focused element fills the view. Horizontal drags that no child takes move between pages.
 */
public class CollectionView extends FrameLayout implements HasOnGestureListener {

    /**
     * Told when the user settles on a page and when the view changes size.
     */
    public interface Listener {
        void onPageSelected(int pageIndex);

        void onCollectionViewSizeChanged(int width, int height);
    }

    private static final long SETTLE_DURATION_MS = 250;

    /**
     * Found in onFinishInflate by id. Every scroll in this class is a scrollTo on this container,
     * never on the view itself.
     */
    private FrameLayout _pages;
    private View _transitionView;
    private Listener _listener = null;

    /**
     * Holds the page shown, or the page being settled to. It is set before any animation starts,
     * so getCurrentPage reports the target.
     */
    private int _currentPage = 0;
    /**
     * While the range is 0 to 0, as it starts, canScroll refuses every drag.
     */
    private int _firstPage = 0;
    private int _lastPage = 0;
    private boolean _horizontalScrollEnabled = true;
    private ValueAnimator _settleAnimator = null;

    /**
     * The first two flags lock one gesture to a single axis. _flung tells onUp and onCancel that
     * onFling has already started a settle.
     */
    private boolean _inHorizontalScroll = false;
    private boolean _inVerticalScroll = false;
    private boolean _flung = false;

    public CollectionView(Context context) {
        super(context);
    }

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _pages = (FrameLayout) findViewById(R.id.collection_view_pages);
        _transitionView = findViewById(R.id.collection_view_transition);
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    public View getTransitionView() {
        return _transitionView;
    }

    /**
     * The view of an element, positioned by its controller through FrameLayout margins.
     */
    public void addEntityView(View view) {
        // A view that already has a parent, including one already in _pages, is left where it is.
        if (view.getParent() == null) {
            _pages.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public void removeEntityView(View view) {
        _pages.removeView(view);
    }

    /**
     * The pages that may be scrolled to, first and last inclusive.
     */
    public void setPageRange(int firstPage, int lastPage) {
        _firstPage = firstPage;
        // Example: setPageRange(3, 1) gives the range 3 to 3, a single page, so horizontal drags
        // are refused.
        _lastPage = Math.max(firstPage, lastPage);
    }

    public void setHorizontalScrollEnabled(boolean enabled) {
        _horizontalScrollEnabled = enabled;
    }

    public int getCurrentPage() {
        return _currentPage;
    }

    /**
     * Shows the given page. Without a size yet, the page is shown once the view is laid out.
     */
    public void scrollToPage(int page, boolean animate) {
        // settleTo compares with _currentPage, so setting it first makes pageChanged false, and a
        // programmatic scroll never calls onPageSelected. The page is not clamped to the range
        // here.
        _currentPage = page;
        if (animate && getWidth() > 0) {
            settleTo(page, false);
        } else {
            cancelSettle();
            // With no width yet this scrolls to 0; onSizeChanged later scrolls to _currentPage
            // times the real width.
            _pages.scrollTo(page * getWidth(), 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "CollectionView(%x).onSizeChanged %d x %d", hashCode(), w, h);
        if (_listener != null) {
            _listener.onCollectionViewSizeChanged(w, h);
        }
        // The settle's target was computed at the old width. The scroll is rebuilt from the page
        // instead: page 2 at width 1080 gives 2160.
        cancelSettle();
        _pages.scrollTo(_currentPage * w, 0);
    }

    private void cancelSettle() {
        if (_settleAnimator != null) {
            _settleAnimator.cancel();
            _settleAnimator = null;
        }
    }

    /**
     * Animates the page container to the given page; the listener hears of a new page at once.
     */
    private void settleTo(final int page, boolean notify) {
        cancelSettle();
        // Example: page 3 at width 1000 gives scroll 3000.
        final int target = page * getWidth();
        // Read before _currentPage is overwritten on the next line.
        final boolean pageChanged = page != _currentPage;
        _currentPage = page;
        if (notify && pageChanged && _listener != null) {
            _listener.onPageSelected(page);
        }
        // If the scroll is already on target, no animator is made and _settleAnimator stays null.
        if (_pages.getScrollX() != target) {
            _settleAnimator = ValueAnimator.ofInt(_pages.getScrollX(), target);
            _settleAnimator.setDuration(SETTLE_DURATION_MS);
            _settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    _pages.scrollTo((Integer) animation.getAnimatedValue(), 0);
                }
            });
            _settleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ignores the end of any animator this field no longer holds.
                    if (_settleAnimator == animation) {
                        // Lands exactly on the target, whatever value the last animation frame
                        // gave.
                        _pages.scrollTo(target, 0);
                        _settleAnimator = null;
                    }
                }
            });
            _settleAnimator.start();
        }
    }

    /**
     * The page whose left edge is nearest the current scroll.
     */
    private int nearestPage() {
        int width = getWidth();
        // Without a width there is nothing to divide by, so the page stays as it is.
        if (width == 0) {
            return _currentPage;
        }
        // Example: scroll 1600 at width 1000 gives 1.6, which rounds to page 2, then is clamped
        // into the range.
        int page = Math.round((float) _pages.getScrollX() / (float) width);
        return Math.max(_firstPage, Math.min(_lastPage, page));
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * The three flags carry state between the callbacks of one gesture. They are reset in onDown,
     * and the axis flags again at up or cancel.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            _inHorizontalScroll = false;
            _inVerticalScroll = false;
            _flung = false;
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // null means this view takes no part of the delta: scrolling is disabled, there is one
            // page, or there is no width yet.
            if (!_horizontalScrollEnabled || _lastPage <= _firstPage || getWidth() == 0) {
                return null;
            }
            // The axis is chosen on the first delta that reaches this view.
            if (!_inHorizontalScroll && !_inVerticalScroll) {
                // A tie goes vertical. Example: a first delta of (5, 5) locks the gesture
                // vertical, so every later delta returns null below.
                if (Math.abs(delta.x) > Math.abs(delta.y)) {
                    _inHorizontalScroll = true;
                    // Stops a running settle so the drag moves on from the current scroll.
                    cancelSettle();
                } else {
                    _inVerticalScroll = true;
                }
            }
            if (!_inHorizontalScroll || delta.x == 0) {
                return null;
            }
            // Claims all of the x delta and none of the y delta.
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.x = delta.x;
            descriptor.consumed.x = delta.x;
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            int min = _firstPage * getWidth();
            int max = _lastPage * getWidth();
            // Example: pages 0 to 2 at width 1000, scroll 1950, delta +100 gives 2050, clamped to
            // 2000.
            int newScroll = Math.max(min, Math.min(max, _pages.getScrollX() + delta.x));
            _pages.scrollTo(newScroll, 0);
            return delta;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling in a vertical or unlocked gesture is left to others.
            if (!_inHorizontalScroll) {
                return false;
            }
            _flung = true;
            // A fling moves on to the next page in its direction from where the drag left off.
            float position = (float) _pages.getScrollX() / (float) getWidth();
            int page = nearestPage();
            if (velocityX < 0) {
                page = (int) Math.floor(position) + 1;
            } else if (velocityX > 0) {
                page = (int) Math.ceil(position) - 1;
            }
            settleTo(Math.max(_firstPage, Math.min(_lastPage, page)), true);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            boolean handled = false;
            // After a fling the settle has already begun, and settling to the nearest page here
            // would undo its direction.
            if (_inHorizontalScroll && !_flung) {
                settleTo(nearestPage(), true);
                handled = true;
            }
            // _flung is left set until the next onDown.
            _inHorizontalScroll = false;
            _inVerticalScroll = false;
            return handled;
        }

        @Override
        public void onCancel() {
            // Settles as onUp does, so a drag that is taken away still lands on a page.
            if (_inHorizontalScroll && !_flung) {
                settleTo(nearestPage(), true);
            }
            _inHorizontalScroll = false;
            _inVerticalScroll = false;
        }
    };
}
