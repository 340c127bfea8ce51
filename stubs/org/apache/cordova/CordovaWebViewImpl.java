// Stand-in for Apache Cordova's org.apache.cordova.CordovaWebViewImpl (Cordova is served only from
// 10.x on, built on androidx): joins an engine to the plugins of config.xml and sends plugin results to
// the page as calls of cordova.callbackFromNative (www/cordova.js).
package org.apache.cordova;

import android.view.View;

import org.json.JSONObject;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {

    protected final CordovaWebViewEngine engine;
    private CordovaInterface cordova;
    private CordovaPreferences preferences;
    private PluginManager pluginManager;

    public CordovaWebViewImpl(CordovaWebViewEngine engine) {
        this.engine = engine;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        if (this.cordova != null) {
            throw new IllegalStateException("Already initialized");
        }
        this.cordova = cordova;
        this.preferences = preferences;
        pluginManager = new PluginManager(this, cordova, pluginEntries, preferences);
        engine.init(this, cordova, pluginManager);
    }

    @Override
    public boolean isInitialized() {
        return cordova != null;
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return engine;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CordovaPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void loadUrl(String url) {
        engine.loadUrl(url);
    }

    /**
     * NO_RESULT sends nothing: the page's callback just stays registered.
     */
    @Override
    public void sendPluginResult(PluginResult pluginResult, String callbackId) {
        // This stub drops every NO_RESULT, even one without keepCallback; real Cordova drops
        // NO_RESULT only when keepCallback is set, and otherwise still sends it so the page
        // forgets the callback.
        if (pluginResult.getStatus() == PluginResult.Status.NO_RESULT) {
            return;
        }
        engine.evaluateJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ", "
                + (pluginResult.getStatus() == PluginResult.Status.OK) + ", " + pluginResult.getMessage() + ", "
                + pluginResult.getKeepCallback() + ");");
    }

    @Override
    public void handleDestroy() {
        if (pluginManager != null) {
            pluginManager.onDestroy();
        }
        engine.destroy();
    }
}
