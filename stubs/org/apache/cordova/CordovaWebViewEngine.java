// Stand-in for Apache Cordova's org.apache.cordova.CordovaWebViewEngine (Cordova is served only from
// 10.x on, built on androidx): the part that drives the platform view.
package org.apache.cordova;

import android.view.View;

public interface CordovaWebViewEngine {

    /** Joins the engine to its Cordova web view; from here on the page can call the plugins. */
    void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager);

    View getView();

    void loadUrl(String url);

    /** Runs the script in the page, on the main thread. */
    void evaluateJavascript(String js);

    void destroy();
}
