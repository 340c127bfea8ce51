// Stand-in for Apache Cordova's org.apache.cordova.engine.SystemWebChromeClient (Cordova is served
// only from 10.x on, built on androidx): the WebChromeClient of an engine's view; plugin calls come in
// through the engine's bridge object, so the platform's handling stands.
package org.apache.cordova.engine;

import android.webkit.WebChromeClient;

/**
 * Overrides nothing, unlike Cordova's client.
 */
public class SystemWebChromeClient extends WebChromeClient {

    protected final SystemWebViewEngine parentEngine;

    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
