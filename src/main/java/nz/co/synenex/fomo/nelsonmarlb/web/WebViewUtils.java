/*
 * Configures a WebView for viewer content: DOM storage, databases and JavaScript are switched on,
 * the application cache lives in the app's cache directory, and remote content debugging follows
 * whether the app is debuggable.
 */
package nz.co.synenex.fomo.nelsonmarlb.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;

@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webview) {
        WebSettings settings = webview.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);

        settings.setAppCachePath(MainApplication.getApplication().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);

        boolean debuggable = (MainApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // This setter is static, so the choice applies to every WebView in the process, not only
        // the one passed in.
        WebView.setWebContentsDebuggingEnabled(debuggable);
    }
}
