/*
 * Contract for a web view with no JavaScript bridge attached: viewer navigation is always reported
 * enabled.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

public class MigratedHtmlContract implements IHtmlContract {

    public MigratedHtmlContract(final DpsSystemWebView dpsAbstractWebView) {
        _webView = dpsAbstractWebView;
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        return true;
    }

    private final DpsSystemWebView _webView;
}
