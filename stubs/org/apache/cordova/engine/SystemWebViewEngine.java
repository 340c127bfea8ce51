// Stand-in for Apache Cordova's org.apache.cordova.engine.SystemWebViewEngine (Cordova is served only
// from 10.x on, built on androidx): drives an android.webkit.WebView and exposes the plugins to the page
// as the JavaScript object "cordovaBridge", which www/cordova.js calls.
package org.apache.cordova.engine;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;

public class SystemWebViewEngine implements CordovaWebViewEngine {

    /** Name of the bridge object in the page. */
    public static final String BRIDGE_NAME = "cordovaBridge";

    protected final WebView webView;
    protected final CordovaPreferences preferences;
    protected CordovaWebView parentWebView;
    protected CordovaInterface cordova;
    protected PluginManager pluginManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SystemWebViewEngine(WebView webView, CordovaPreferences preferences) {
        this.webView = webView;
        this.preferences = preferences;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager) {
        this.parentWebView = parentWebView;
        this.cordova = cordova;
        this.pluginManager = pluginManager;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(pluginManager), BRIDGE_NAME);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void evaluateJavascript(final String js) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js, null);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        }
    }

    @Override
    public void destroy() {
        webView.removeJavascriptInterface(BRIDGE_NAME);
        webView.destroy();
    }

    /**
     * The page's side of plugin calls; the WebView calls it on its own bridge thread.
     */
    public static class Bridge {

        private final PluginManager pluginManager;

        Bridge(PluginManager pluginManager) {
            this.pluginManager = pluginManager;
        }

        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argumentsAsJson) {
            // Cordova's bridge also takes a bridge secret and rejects calls without the right one;
            // this stub passes every call on.
            pluginManager.exec(service, action, callbackId, argumentsAsJson);
        }
    }
}
