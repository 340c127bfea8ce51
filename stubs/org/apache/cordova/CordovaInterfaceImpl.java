// Stand-in for Apache Cordova's org.apache.cordova.CordovaInterfaceImpl (Cordova is served only from
// 10.x on, built on androidx): keeps the plugin waiting for an activity result and the one waiting for
// a permission answer, and hands the host activity's results to them.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;

import java.util.concurrent.ExecutorService;

public class CordovaInterfaceImpl implements CordovaInterface {

    protected final Activity activity;
    protected final ExecutorService threadPool;
    protected PluginManager pluginManager;
    protected CordovaPlugin activityResultCallback;
    protected CordovaPlugin permissionResultCallback;

    public CordovaInterfaceImpl(Activity activity, ExecutorService threadPool) {
        this.activity = activity;
        this.threadPool = threadPool;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /** Called once the web view's plugin manager exists. */
    public void onCordovaInit(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    /**
     * Hands a result to the plugin that started the activity; false when no plugin waits for one.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        requestPermissions(plugin, requestCode, new String[] { permission });
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // Only one plugin waits here, and a second request replaces it. Cordova instead keeps one
        // waiting plugin per request code.
        permissionResultCallback = plugin;
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        CordovaPlugin callback = permissionResultCallback;
        permissionResultCallback = null;
        if (callback != null) {
            callback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        return pluginManager != null ? pluginManager.postMessage(id, data) : null;
    }
}
