// Stand-in for Apache Cordova's org.apache.cordova.PluginManager (Cordova is served only from 10.x on,
// built on androidx): creates each plugin named in config.xml on its first call and passes the page's
// calls on to it.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;
import java.util.LinkedHashMap;

public class PluginManager {

    private static final String TAG = "PluginManager";

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final CordovaPreferences preferences;
    private final LinkedHashMap<String, PluginEntry> entries = new LinkedHashMap<>();
    private final LinkedHashMap<String, CordovaPlugin> plugins = new LinkedHashMap<>();

    public PluginManager(CordovaWebView webView, CordovaInterface cordova, Collection<PluginEntry> pluginEntries,
            CordovaPreferences preferences) {
        this.webView = webView;
        this.cordova = cordova;
        this.preferences = preferences;
        for (PluginEntry entry : pluginEntries) {
            entries.put(entry.service, entry);
        }
    }

    /**
     * Returns the plugin for the service, creating and initialising it on first use; null when
     * config.xml names no such service or its class cannot be created.
     */
    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            PluginEntry entry = entries.get(service);
            if (entry == null) {
                return null;
            }
            try {
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e(TAG, "Cannot create plugin " + entry.pluginClass, e);
                return null;
            }
            plugins.put(service, plugin);
            plugin.privateInitialize(service, cordova, webView, preferences);
        }
        return plugin;
    }

    /**
     * One call from the page: service, action, the page's callback id and the arguments as a JSON
     * array.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            // Cordova answers with CLASS_NOT_FOUND_EXCEPTION here, and with INVALID_ACTION or
            // JSON_EXCEPTION below; this stub's statuses are only NO_RESULT, OK and ERROR.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Unknown service: " + service));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid action: " + action));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error in " + service + "." + action, e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "JSON error: " + e.getMessage()));
        }
    }

    /** Offers a message to each created plugin; the first answer that is not null is returned. */
    public synchronized Object postMessage(String id, Object data) {
        for (CordovaPlugin plugin : plugins.values()) {
            Object answer = plugin.onMessage(id, data);
            if (answer != null) {
                return answer;
            }
        }
        // Cordova falls back to cordova.onMessage here; this stub returns null.
        return null;
    }

    public synchronized void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        plugins.clear();
    }
}
