/*
 * Decides from touch events reported by page JavaScript whether the web view or the central
 * gesture detector owns the current gesture, and replays the web view's stored touch events to the
 * detector when it wins. onJSEvent reads and sets the gesture target held on the shared
 * DpsSystemWebView and posts the replay work to the main looper. canScroll judges from the move
 * deltas and the view's offsets whether the page should keep a move.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    public JavascriptEventToViewerGesture(final DpsSystemWebView webView) {
        // Injection runs here, so the detector field is set before any JavaScript event arrives.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView = webView;
    }

    @Override
    public void onJSEvent(final String eventType, final int scrollX, final int scrollY, final int dX, final int dY,
                          final boolean consumed) {
        // When the page has turned viewer navigation off, every event is ignored and neither the
        // target nor the detector is touched.
        if (!_webView.isViewerNavigationEnabled()) {
            return;
        }

        if ("touchstart".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
        }

        if ("touchmove".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

            // If we have consumed, the target must be webview.
            if (consumed || canScroll(scrollX, scrollY, dX, dY)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // If the move was scrollable but not consumed, the target was just set to WEBVIEW, so
            // the UNKNOWN check below fails and nothing is replayed.
            if (!consumed) {
                if (_webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            final MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                            // The detector is asked when the post runs on the UI thread, not when
                            // JavaScript reported the move.
                            if (_centralGestureDetector.isDpsHandlingPointer()) {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

                                _webView.setGestureTarget(GestureTarget.CENTRAL);

                                if (downEvent != null) {
                                    // Setting the location to the raw values puts the stored down
                                    // event in screen coordinates before the detector sees it.
                                    downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
                                    DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                            "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                            downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(),
                                            downEvent.getRawX(), downEvent.getRawY());
                                    _centralGestureDetector.onTouchEvent(downEvent);

                                    // Recycling returns the event to the MotionEvent pool; it must
                                    // not be used afterwards, here or at the recycles below.
                                    downEvent.recycle();
                                }

                                // A synthetic move at the latest pointer position, with zero times
                                // and meta state, follows the down so the detector sees a drag.
                                final MotionEvent moveEvent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE,
                                        _webView.getLatestX(), _webView.getLatestY(), 0);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(),
                                        moveEvent.getRawX(), moveEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(moveEvent);

                                // Cancel the rest now that we've already sent over the DOWN and MOVE.
                                final MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                                // The cancel is a copy of the move, so moveEvent can still be
                                // recycled after the web view has consumed the cancel.
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                _webView.consumeTouchEvent(cancelEvent);
                                cancelEvent.recycle();

                                moveEvent.recycle();
                            } else {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                            }
                        }
                    });
                }
            }
        } else if ("touchend".equals(eventType) || "touchcancel".equals(eventType) || "touchleave".equals(eventType)) {
            // End, cancel and leave are handled alike, posted so they read the gesture target
            // after any move replay queued earlier.
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Not consumed and not owned by the webview: replay down and up to central. Otherwise cancel central's gesture.
                    if (!consumed && _webView.getGestureTarget() != GestureTarget.WEBVIEW) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The stored down event, then the stored up event, go to the
                                // detector in that order, each in screen coordinates; either is
                                // skipped if the web view holds none.
                                final MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                                if (downEvent != null) {
                                    downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
                                    _centralGestureDetector.onTouchEvent(downEvent);
                                    downEvent.recycle();
                                }

                                final MotionEvent moveEvent = _webView.retrieveLatestUpEventForConsumption();
                                if (moveEvent != null) {
                                    moveEvent.setLocation(moveEvent.getRawX(), moveEvent.getRawY());
                                    _centralGestureDetector.onTouchEvent(moveEvent);
                                    moveEvent.recycle();
                                }
                            }
                        });
                    } else {
                        final MotionEvent eventFinish = _webView.retrieveLatestUpEventForConsumption();
                        if (eventFinish != null) {
                            // The stored up event is delivered to the detector as a cancel, not an
                            // up, because the web view owns the gesture or the page consumed it.
                            eventFinish.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    eventFinish.hashCode(), eventFinish.getAction(), eventFinish.getX(), eventFinish.getY(),
                                    eventFinish.getRawX(), eventFinish.getRawY());
                            _centralGestureDetector.onTouchEvent(eventFinish);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean canScroll(final int scrollX, final int scrollY, final int dX, final int dY) {
        // Slope uses integer division: dX=10, dY=5 gives 0 (horizontal), dX=10, dY=15 gives 1
        // (vertical), and dX=0 keeps MAX_VALUE, so pure vertical moves count as vertical.
        int slope = Integer.MAX_VALUE;
        if (dX != 0) {
            slope = Math.abs(dY / dX);
        }
        boolean canscroll = false;
        // Horizontal moves need an X offset, scrollX > 0 and dX > 0; vertical ones need the same
        // on Y, so negative deltas never pass here.
        if( (slope < 1 && _webView.isOffsetX() && (scrollX > 0) && dX > 0) ||
        		(slope >= 1 && _webView.isOffsetY() && (scrollY > 0) && dY > 0)) {
        	canscroll = true;
        }
        else if(_webView.getWebViewType() == IDpsWebViewSetting.WebViewType.ARTICLE) {
        if (Math.abs(dY) > Math.abs(dX))
            canscroll = true;
        else
            canscroll = false;
        }
        return canscroll;

    }

    @Inject DpsGestureDetector _centralGestureDetector;

    private final DpsSystemWebView _webView;
}
