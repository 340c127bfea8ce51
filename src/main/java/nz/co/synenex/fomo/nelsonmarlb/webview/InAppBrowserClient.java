/*
 * WebViewClient that resolves shared resources for dynamic content and tells page script when a
 * page is ready. For DynamicContent elements, each URL first goes through the shared-resource
 * converter. shouldOverrideUrlLoading lets the web view load only URIs that UriUtils judges
 * resolvable with the network utilities, and shouldInterceptRequest serves a converted URI from a
 * local file with a looked-up MIME type. onPageStarted and onPageFinished share an atomic flag, so
 * window.onAppear is called at most once per page load.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;

/**
 * Client to support invoking of webviews
 */
public class InAppBrowserClient extends WebViewClient {

    private final ContentElement _contentElement;
    private final Map<String, SharedResource> _sharedResources;
    /**
     * Starts true so the first finish dispatches: start, then finish (runs, now false), then a
     * second finish (skipped), then start again (true).
     */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;

    public InAppBrowserClient(ContentElement contentElement, Map<String, SharedResource> sharedResources) {
        // Injection precedes field assignment; the injected helpers are used in every callback
        // below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentElement = contentElement;
        _sharedResources = sharedResources;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // For content that is not DynamicContent, the raw URL is checked unchanged.
        Uri updatedUri = Uri.parse(url);
        if (_contentElement instanceof DynamicContent) {
            updatedUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent)_contentElement, _sharedResources, Uri.parse(url));
        }

        boolean override = false;
        // Returning true tells the WebView not to load the URL itself; this method starts no other
        // action for such URIs.
        if (!UriUtils.isResolvableUri(updatedUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            override = true;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }
        return override;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        WebResourceResponse response = null;
        if (_contentElement instanceof DynamicContent) {

            // Intercept and handle if SharedResource (url being replaced == shared resource id)

            Uri originalUri = Uri.parse(url);
            Uri updatedUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent)_contentElement, _sharedResources, originalUri);
            // This is a reference comparison: a request counts as a shared resource only when the
            // converter returns a different Uri object, otherwise the null response lets the
            // WebView load it normally.
            if (updatedUri != originalUri) {

                // Attempt to load
                String mimeType = _sharedResourceUtils.getMimeType(updatedUri.toString());
                InputStream inputStream = null;
                try {
                    // The converted URI's path is read as a local file path whatever its scheme.
                    File updatedFile = new File(updatedUri.getPath());
                    inputStream = new FileInputStream(updatedFile);
                    if (inputStream != null) {
                        // The charset is fixed to UTF-8 for every MIME type.
                        response = new WebResourceResponse(mimeType, "UTF-8", inputStream);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file leaves the response null, so the WebView falls back to
                    // loading the original URL itself.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", updatedUri.toString());
                }
            }
        }
        return response;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Dispatch the js onAppear method
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            // The guard inside the snippet skips pages that define no onAppear, and the null
            // callback discards the result.
            view.evaluateJavascript("(function() {\n    if (window.onAppear) { window.onAppear(); }\n})();", null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Re-armed on every navigation, so each new page gets one onAppear.
        _canDispatchOnAppear.set(true);
    }
}
