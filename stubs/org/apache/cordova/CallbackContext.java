// Stand-in for Apache Cordova's org.apache.cordova.CallbackContext (Cordova is served only from 10.x
// on, built on androidx): the page's callback for one plugin call; results go to the web view, and
// after a result without keepCallback later ones are dropped.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

    private static final String TAG = "CallbackContext";

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished = false;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                Log.w(TAG, "Callback " + callbackId + " already answered, dropped: " + pluginResult.getMessage());
                return;
            }
            finished = !pluginResult.getKeepCallback();
        }
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Cordova's CallbackContext also has success(String), success(int), error(String) and
     * error(JSONObject); this stub lacks them.
     */
    public void error(int errorCode) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorCode));
    }
}
