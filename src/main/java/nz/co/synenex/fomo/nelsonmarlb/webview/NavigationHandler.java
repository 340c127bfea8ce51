/*
 * Object exposed to page JavaScript whose methods record the viewer-navigation flag and forward
 * toggle, navigation-change and relinquish requests to one optional listener. The command methods
 * return true, and calls made before a listener is set only log or store state.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.webkit.JavascriptInterface;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class NavigationHandler {

    public static interface OnNavigationListener {
        void onToggleNavigationUI();
        void onViewerNavigationChange(boolean value);
        void onRelinquishCurrentGesture();
    }

    /**
     * JavaScript interface methods run on a WebView background thread, not the UI thread, so
     * listeners must move UI work themselves.
     */
    @JavascriptInterface
    public boolean toggleNavigationUI() {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()");

        if (_listener != null) {
            _listener.onToggleNavigationUI();
        }

        return true;
    }

    @JavascriptInterface
    public boolean setViewerNavigationEnabled(final boolean enabled) {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + enabled + ") from JavaScript.");
        // The flag is stored before the listener runs, so a listener reading
        // isViewerNavigationEnabled sees the new value.
        _isViewerNavigationEnabled = enabled;
        if (_listener != null) {
            _listener.onViewerNavigationChange(enabled);
        }
        return true;
    }

    @JavascriptInterface
    public boolean relinquishCurrentGesture() {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");

        if (_listener != null) {
            _listener.onRelinquishCurrentGesture();
        }

        return true;
    }

    @JavascriptInterface
    public boolean isViewerNavigationEnabled() {
        return _isViewerNavigationEnabled;
    }

    @JavascriptInterface
    public boolean onSetApiVersion(String apiVersion, String apiRevision) {
        // Just storing the values off.
        _apiVersion = apiVersion;
        _apiRevision = apiRevision;
        return true;
    }

    /**
     * For false this builds a call to the page's navigation-changed signal with the literal false
     * as its argument.
     */
    public static String createNavigationChangedJavaScript(final boolean newValue) {
        return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" + newValue + ");";
    }

    public void setOnNavigationListener(final OnNavigationListener listener) {
        _listener = listener;
    }

    private OnNavigationListener _listener;

    private boolean _isViewerNavigationEnabled = true;

    private String _apiVersion;
    private String _apiRevision;

}
