// Stand-in for Apache Cordova's org.apache.cordova.CordovaInterface (Cordova is served only from 10.x
// on, built on androidx): what plugins get from their host, the activity, a thread pool, and activity
// results and permission answers routed back to the plugin that asked.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

    Activity getActivity();

    ExecutorService getThreadPool();

    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    void setActivityResultCallback(CordovaPlugin plugin);

    void requestPermission(CordovaPlugin plugin, int requestCode, String permission);

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);

    /**
     * Cordova also declares getContext and hasPermission here.
     */
    Object onMessage(String id, Object data);
}
