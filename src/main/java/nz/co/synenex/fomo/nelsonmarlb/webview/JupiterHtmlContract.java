/*
 * Connects a web view to the page's JavaScript through a NavigationHandler and routes the
 * handler's callbacks to viewer actions. A gesture relinquish cancels the web view's gesture, a
 * toggle flips the collection HUD, and navigation changes are echoed back to the page as script.
 * The handler's flag also answers isViewerNavigationEnabled.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.app.Activity;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class JupiterHtmlContract implements IHtmlContract {

    public JupiterHtmlContract(final DpsSystemWebView dpsAbstractWebView, final CollectionContext context) {
        _webView = dpsAbstractWebView;
        _context = context;

        // Injection precedes listener registration, so _threadUtils is set before any callback can
        // use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");
        _navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {
            @Override
            public void onRelinquishCurrentGesture() {
                // This runs directly on the thread that delivered the JavaScript call, unlike the
                // other two callbacks, which hop to the UI thread.
                _webView.cancelCurrentGestureForWebView();
            }

            @Override
            public void onToggleNavigationUI() {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = _context.getActivity();
                        // Only a CollectionActivity has a HUD; any other activity, or null, makes
                        // the toggle a no-op.
                        if (activity instanceof CollectionActivity) {
                            ((CollectionActivity)activity).toggleHud();
                        }
                    }
                });
            }

            @Override
            public void onViewerNavigationChange(final boolean enabled) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _webView.evaluateJavascript(NavigationHandler.createNavigationChangedJavaScript(enabled), null);
                    }
                });
            }
        });
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        return _navigationHandler.isViewerNavigationEnabled();
    }

    @Inject protected ThreadUtils _threadUtils;
    protected final NavigationHandler _navigationHandler = new NavigationHandler();
    private final DpsSystemWebView _webView;
    protected final CollectionContext _context;
}
