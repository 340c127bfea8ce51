/*
 * Keeps the first ScrollView2D child added to this entity view and relays gesture callbacks to it.
 * addView, removeView and removeAllViews keep a counter and the reference in step. onDown decides
 * per gesture whether the scroll view takes part and records that in a flag. onFling, allowScroll,
 * canScroll, doScroll, onUp and onCancel check that flag before forwarding, and otherwise fall
 * back to neutral results: false, the unchanged delta, or null.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.content.ScrollView2D;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.UiUtils;

public class ArticleView extends EntityView implements OnGestureListener {
    /**
     * Number of ScrollView2D children currently added; only the child that brings it to 1 becomes
     * _scrollView, and later ones just log a warning.
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
    private ScrollView2D _scrollView = null;
    /**
     * True only while the current gesture's onDown was forwarded to _scrollView; it gates every
     * later callback of that gesture.
     */
    private boolean _scrollViewReceivedOnDown = false;

    public ArticleView(Activity context) {
        super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof ScrollView2D) {
            // incrementAndGet returns the new count, so the first scroll view sees 1 and a second
            // sees 2 and is only logged.
            if (_scrollViewCounter.incrementAndGet() == 1) {
                _scrollView = (ScrollView2D)child;
            } else {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        _scrollView = null;
        _scrollViewCounter.set(0);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        if (view instanceof ScrollView2D) {
            _scrollView = null;
            // After one removal the counter should be back at 0; any other value means more than
            // one ScrollView2D had been counted, which is logged.
            if (_scrollViewCounter.decrementAndGet() != 0) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Raw screen coordinates are used for the hit test. The scroll view gets the down only
        // when UiUtils.childViewHitTest reports false, and both branches return true so the
        // gesture is claimed either way.
        if (_scrollView != null && !UiUtils.childViewHitTest(_scrollView, event.getRawX(), event.getRawY())) {
            _scrollViewReceivedOnDown = true;
            _scrollView.onDown(event);
            return true;
        }

        _scrollViewReceivedOnDown = false;
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.onFling(e1, e2, vX, vY) : false;
    }

    @Override
    public Vector2D allowScroll(Vector2D delta) {
        // With no forwarding the delta passes through unchanged rather than being blocked.
        return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.allowScroll(delta) : delta;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D delta) {
        return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.canScroll(delta) : null;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D total, ScrollDescriptor descriptor) {
        return _scrollViewReceivedOnDown && _scrollView != null ? _scrollView.doScroll(delta, total, descriptor) : null;
    }

    @Override
    public boolean onUp(MotionEvent event) {
        boolean result = false;
        if (_scrollViewReceivedOnDown) {
            // Cleared before the null check so the next gesture starts unforwarded even if the
            // scroll view was removed mid-gesture.
            _scrollViewReceivedOnDown = false;
            if (_scrollView != null) {
                result = _scrollView.onUp(event);
            }
        }
        return result;
    }

    @Override
    public void onCancel() {
        // The flag is not cleared here; the next onDown resets it.
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            _scrollView.onCancel();
        }
    }
}
