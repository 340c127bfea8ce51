/*
 * Exposes methods to page script through Android's @JavascriptInterface bridge, whose calls arrive
 * on a WebView background thread rather than the UI thread. openInNewWindow routes a link by
 * scheme. navto and goto links are posted to the UI thread for the navigation controller, file and
 * http links go straight to the controller with the content context, and anything else goes to the
 * external intent handler, tagged with this overlay's id. Scroll reports and scroll queries are
 * forwarded unchanged to the handler given at construction. Injection runs first in the
 * constructor, so the injected helpers are set before any bridge call.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.OverlayType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A plain class whose methods are annotated with @JavascriptInterface
 * to handle Javascript events.
 */
public class DpsWebViewJavascriptInterface {

    /**
     * Filled by the application graph during construction, not by a constructor argument.
     */
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    ThreadUtils _threadUtils;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    /**
     * Checked non-null in the constructor, so the forwarding methods call it without checks.
     */
    private JavascriptEventHandler _handler;
    /**
     * Passed to the external intent handler as the source id for analytics.
     */
    private String _webOverlayId;

    public DpsWebViewJavascriptInterface(CollectionContext collectionContext,
                                         DynamicContentContext contentContext,
                                         JavascriptEventHandler handler,
                                         String webOverlayId) {
        // Injection happens before the null check, so it still runs when construction then throws.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Only the handler is validated; the two contexts and the id are stored as given.
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openInNewWindow(final String href) {

        // Null Check
        if (!Strings.isNullOrEmpty(href)) {

            // Safety Logging
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);

            // Attempt to analyse and redirect
            final Uri hrefUri = Uri.parse(href);

            // Requires a non-null collection context; the controller is fetched on the bridge
            // thread and captured by the runnables below.
            final NavigationController navController = _collectionContext.getNavigationController();

            // Case is ignored, so "NAVTO:" also matches; a relative href such as "page2.html" has
            // no scheme and falls through to the later checks.
            if ("navto".equalsIgnoreCase(hrefUri.getScheme())) {
                // Posted because this method runs on the bridge's background thread, while
                // navigation is done on the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(hrefUri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(hrefUri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(hrefUri);
                    }
                });
            } else if (UriUtils.isFileUri(hrefUri) || UriUtils.isHttpUri(hrefUri)) {
                // Unlike the two branches above, this call runs directly on the calling bridge
                // thread rather than being posted.
                navController.handleUri(_contentContext, hrefUri, true);
            } else {
                // Default to client handling
                if (!_externalIntentHandler.handleUriWithAnalytics(hrefUri, _webOverlayId, OverlayType.WEBVIEW)) {
                    // A false return is only logged; the script gets no result because the method
                    // is void.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void jsEvent(String scrollType, int scrollX, int scrollY, int deltaX, int deltaY, boolean passedTests) {
        // passedTests is logged under the label "consumed".
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Received %s event with scrollX,Y: %d,%d deltaX,Y: %d,%d consumed: %s",
                scrollType, scrollX, scrollY, deltaX, deltaY, passedTests);
        // pass scrolling events to the handler
        _handler.onJSEvent(scrollType, scrollX, scrollY, deltaX, deltaY, passedTests);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int deltaX, int deltaY) {
        // The boolean goes straight back to the calling script; the handler's canScroll is called
        // on the bridge thread, so it must tolerate being called off the UI thread.
        return _handler.canScroll(scrollX, scrollY, deltaX, deltaY);
    }
}
