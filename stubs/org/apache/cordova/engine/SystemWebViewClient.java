// Stand-in for Apache Cordova's org.apache.cordova.engine.SystemWebViewClient (Cordova is served only
// from 10.x on, built on androidx): the WebViewClient of an engine's view; no plugin here claims URLs or
// requests, so the platform's handling stands.
package org.apache.cordova.engine;

import android.webkit.WebViewClient;

/**
 * Overrides nothing, unlike Cordova's client.
 */
public class SystemWebViewClient extends WebViewClient {

    protected final SystemWebViewEngine parentEngine;

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
