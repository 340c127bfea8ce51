// Stand-in for Apache Cordova's org.apache.cordova.PluginResult (Cordova is served only from 10.x on,
// built on androidx): the answer a plugin sends to the page, a status, an optional message and whether
// the page's callback stays registered for later answers.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    public enum Status {
        /** Nothing is sent to the page; used with keepCallback to answer later. */
        NO_RESULT,
        OK,
        ERROR
    }

    private final Status status;
    /** The message as a JavaScript literal. */
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this.status = status;
        // Cordova uses the status's own text as message here; this stub sends null.
        this.message = "null";
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.message = message.toString();
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
    }

    public PluginResult(Status status, int message) {
        this.status = status;
        this.message = Integer.toString(message);
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }
}
