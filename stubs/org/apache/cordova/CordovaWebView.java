// Stand-in for Apache Cordova's org.apache.cordova.CordovaWebView (Cordova is served only from 10.x on,
// built on androidx): a web view with its engine, its plugin manager and the way plugin results go back
// to the page.
package org.apache.cordova;

import android.view.View;

import java.util.List;

public interface CordovaWebView {

    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    boolean isInitialized();

    View getView();

    CordovaWebViewEngine getEngine();

    PluginManager getPluginManager();

    CordovaPreferences getPreferences();

    void loadUrl(String url);

    void sendPluginResult(PluginResult pluginResult, String callbackId);

    /**
     * Cordova also declares sendJavascript and showWebPage here.
     */
    void handleDestroy();
}
