/*
 * Customizes Cordova's WebView client for content pages. It rewrites shared-resource URLs, turns
 * navto and goto links into navigation calls posted to the UI thread, serves plugin JavaScript
 * from app assets and shared resources from local files with no-cache headers, and injects bundled
 * event-bridge scripts when pages start and finish. It also tracks the page zoom for callers
 * through getScaleFactor and getInitialScaleFactor. The constructor's inject call fills the helper
 * fields and must come before the constructor reads _extensibilityUtils and _deviceUtils;
 * _isMigrated picks between the webview_migrated and webview_jupiter asset folders.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

import org.apache.cordova.engine.SystemWebViewClient;

public class DpsSystemWebViewClient extends SystemWebViewClient
{
	/**
	 * Set by the application graph's inject call in the constructor; package-private so the
	 * injection adapter can assign them.
	 */
	@Inject DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject ExtensibilityUtils _extensibilityUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;

    /**
     * Fixed at construction; when false, both the Cordova superclass's URL handling and request
     * interception are skipped, along with the plugin JavaScript lookup.
     */
    private final boolean _extensibilityEnabled;
    private final DynamicContentContext _contentContext;
    private final CollectionContext _collectionContext;
    private final boolean _isMigrated;

    /**
     * NaN means no scale change has been reported yet; onScaleChanged sets this once, on its first
     * call.
     */
    private float _initialScaleFactor = Float.NaN;
    /**
     * Starts as the device density, set in the constructor, then follows every onScaleChanged.
     */
    private float _scaleFactor = Float.NaN;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine engine, CollectionContext collectionContext, DynamicContentContext contentContext, boolean isMigrated)
    {
        super(engine);
        // Must run before the next lines, because _extensibilityUtils and _deviceUtils are null
        // until it does.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _isMigrated = isMigrated;
        // With no content context, extensibility defaults to enabled.
        _extensibilityEnabled = (_contentContext != null) ? _extensibilityUtils.isExtensibilityEnabled(_contentContext.getDynamicContent()) : true;

        // set the default scale
        _scaleFactor = _deviceUtils.getDeviceDensity();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean res = false;
        Uri newUri = Uri.parse(url);

        if (_contentContext != null)
        {
            // Only newUri is converted; the scheme checks further down parse the original url
            // again.
            newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), Uri.parse(url));
        }

        // Returning true tells the WebView not to load the URL itself, so unresolvable URIs are
        // dropped here. A navto or goto URI reaches the scheme checks below only if res is still
        // false at that point.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils))
        {
            res = true;
        }
        else
        {
            // With extensibility off, res stays false, so the WebView loads the URL unless a navto
            // or goto check below claims it.
            if(_extensibilityEnabled) {
                res = super.shouldOverrideUrlLoading(view, newUri.toString());
            }
        }

        if(!res && _collectionContext != null)
        {
            final NavigationController navController = _collectionContext.getNavigationController();

            final Uri uriToOverride = Uri.parse(url);
            if("navto".equalsIgnoreCase(uriToOverride.getScheme()))
            {
                // Navigation is posted to the UI thread and the method returns true right away
                // without waiting for it to run.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleNavToUri(uriToOverride);
                    }
                });

                res = true;
            }

            // This is a separate if rather than an else, but a URI has one scheme, so at most one
            // of the two branches runs.
            if("goto".equalsIgnoreCase(uriToOverride.getScheme()))
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleGoToUri(uriToOverride);
                    }
                });

                res = true;
            }
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);

        return res;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request)
    {
        // A null result lets the WebView load the request itself.
        WebResourceResponse response = null;

        if(_extensibilityEnabled) {
            // The superclass gets the first chance; a non-null response from it is returned as is,
            // without the no-cache headers added below.
            response = super.shouldInterceptRequest(view, request);

            if (response != null) {
                return response;
            }

            String fileExt = MimeTypeMap.getFileExtensionFromUrl(request);
            if (fileExt.equalsIgnoreCase("js")) {
                String assetPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(request);
                // A null asset path means the request is not a known plugin script, so the code
                // falls through to the shared-resource handling.
                if (assetPath != null) {
                    try {
                        String mimeType = _sharedResourceUtils.getMimeType(assetPath);
                        // The open stream is handed to the WebResourceResponse for the WebView to
                        // read, so it is not closed here.
                        InputStream is = view.getContext().getAssets().open(assetPath);

                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                        return response;
                    } catch (IOException e) {
                        // On failure the request continues to the shared-resource path below
                        // instead of returning.
                        DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
                    }
                }
            }
        }

        // Any response found above has already been returned, so response is null here, and this
        // branch returns null.
        if (_contentContext == null)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
        }
        else
        {
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uri = Uri.parse(request);

            // Unlike shouldOverrideUrlLoading, dispatching navto or goto here does not end the
            // method; the request still goes through shared-resource conversion.
            if("navto".equalsIgnoreCase(uri.getScheme()))
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleNavToUri(uri);
                    }
                });
            }

            if("goto".equalsIgnoreCase(uri.getScheme()))
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleGoToUri(uri);
                    }
                });
            }

            Uri newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), uri);
            // Compared by reference: only a different Uri object from the conversion counts as a
            // rewrite and is served from disk; the same object leaves response null.
            if (newUri != uri)
            {
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                try
                {
                    // The rewritten URI's path is used directly as a local file path.
                    File file = new File(newUri.getPath());
                    InputStream is = new BufferedInputStream(new FileInputStream(file));

                    if (is != null)
                    {
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                }
                catch (FileNotFoundException e)
                {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }

            // setResponseHeaders exists only from API 21 (Lollipop) on, so older devices get the
            // response without headers. The header forbids caching so the WebView reads the local
            // file again on each request.
            if (response != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                try
                {
                    HashMap<String, String> headersMap = new HashMap<>();
                    headersMap.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
                    response.setResponseHeaders(headersMap);
                }
                catch (IllegalStateException e)
                {
                    // If the headers cannot be set, the response is still returned without them.
                    DpsLog.e(DpsLogCategory.WEBVIEW, e, "Unable to set response header to prevent resource caching.");
                }
            }
        }

        return response;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);

        // Blank pages are skipped, so no scripts are injected into about:blank.
        if (!url.equals("about:blank"))
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

            if (_isMigrated)
            {
                // Only migrated content gets the early bridge, so inside this branch the ternary
                // always yields webview_migrated.
                String earlyJs = readFile(view, String.format("%s%sadobe_event_bridge_early.js", (_isMigrated ? "webview_migrated" : "webview_jupiter"), File.separator));
                injectJavascript(view, earlyJs);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // Injects the folder's event bridge, then its DOM walker, then the shared new-windows
        // script, in that order. It then calls onPageFinished on the view, which must be a
        // DpsSystemWebView or the cast throws.
        if (!url.equals("about:blank"))
        {
            String folder = _isMigrated ? "webview_migrated" : "webview_jupiter";

            String eventBridgeJs = readFile(view, String.format("%s%sadobe_event_bridge.js", folder, File.separator));
            injectJavascript(view, eventBridgeJs);

            String walkDomJs = readFile(view, String.format("%s%sadobedps_walk_dom_elements.js", folder, File.separator));
            injectJavascript(view, walkDomJs);

            String newWindowsJs = readFile(view, "webview_shared/adobedps_new_windows.js");
            injectJavascript(view, newWindowsJs);

            ((DpsSystemWebView)view).onPageFinished();
        }
    }

    /**
     * Wraps the call in a function that runs window.onAppear only if the page defines it, so pages
     * without a handler are unaffected.
     */
    public void dispatchOnAppear(WebView webView)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(function() {\n");
        builder.append("    if (window.onAppear) { window.onAppear(); }\n");
        builder.append("})();");

        injectJavascript(webView, builder.toString());
    }

    /**
     * Same pattern as dispatchOnAppear, for window.onDisappear.
     */
    public void dispatchOnDisappear(WebView webView)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(function() {\n");
        builder.append("    if (window.onDisappear) { window.onDisappear(); }\n");
        builder.append("})();");

        injectJavascript(webView, builder.toString());
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale)
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s",
                this.hashCode(), oldScale, newScale, _initialScaleFactor);

        // The first reported scale becomes the initial one. For example, a first call with
        // newScale 2.625 sets both fields to 2.625; a later call with newScale 3.0 changes only
        // _scaleFactor.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        // Before any scale change is reported, it falls back to the device density, the same value
        // _scaleFactor starts with.
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }

    // Private Methods

    private void injectJavascript(WebView view, String js)
    {
        // evaluateJavascript runs the script asynchronously in the page, and the null callback
        // discards its result.
        view.evaluateJavascript(js, null);
    }

    /**
     * Returns the asset's text decoded as UTF-8, or null if it cannot be opened or read. The
     * Closer closes the stream in the finally block, and errors while closing are ignored.
     */
    private String readFile(WebView view, String assetPath)
    {
        String fileAsString = null;
        Closer closer = Closer.create();
        try
        {
            InputStream in = closer.register(view.getContext().getAssets().open(assetPath));
            fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", assetPath);
        }
        finally
        {
            try {
                closer.close();
            } catch (IOException e) {
            }
        }

        return fileAsString;
    }
}
