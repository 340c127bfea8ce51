/*
 * Decides whether a web view wrapper claims a gesture and what a confirmed tap does. onDown claims
 * the gesture when the view exists and is either hidden, or visible with user interaction enabled.
 * onSingleTapConfirmed acts only on hidden views: it asks the wrapper to load its content and, for
 * web overlays whose URI is http or file, records a URL click bound for the web viewer.
 * allowScroll logs each proposed delta and returns it unchanged.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.view.MotionEvent;
import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.WebviewOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.web.WebOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    /**
     * Wrapper whose view, visibility and interaction flag drive every decision below.
     */
    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Starts false, so a wrapper with no view never claims the gesture.
        boolean result = false;
        if (_dpsWebView.getView() != null) {
            if (_dpsWebView.getVisibility() == View.VISIBLE) {
                if (_dpsWebView.isUserInteractionEnabled()) {
                    result = true;
                }
            } else {
                // A hidden view claims the down whatever its interaction flag says; the tap
                // handler below is where it reacts.
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean result = false;
        if (_dpsWebView.getView() != null) {
            if (_dpsWebView.getVisibility() == View.VISIBLE) {
                // Do Nothing? for now
            } else {
                // The load result only gates the analytics call; a hidden view returns true
                // whether or not loading started.
                if (_dpsWebView.loadContent()) {
                    if (_dpsWebView instanceof WebOverlayView) {
                        WebviewOverlay overlayElement = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                        // Only http and file URIs are tracked, so an overlay with any other scheme
                        // loads without a click being recorded.
                        if (UriUtils.isHttpUri(overlayElement.uri) ||
                                UriUtils.isFileUri(overlayElement.uri)) {
                            ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(overlayElement.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                        }
                    }
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D proposedDelta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", proposedDelta.x, proposedDelta.y);
        return proposedDelta;
    }
}
