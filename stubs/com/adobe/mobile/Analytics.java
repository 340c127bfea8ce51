/*
 * Stand-in for the Adobe Mobile analytics SDK's com.adobe.mobile.Analytics, which is not served.
 * Instead of sending hits to an analytics server it records them, in order and with a copy of
 * their context data, so that they can be read back with getHits. It keeps the SDK's privacy
 * rules (Config.setPrivacyStatus): opted in, a hit is recorded at once; opted out, it is dropped;
 * unknown, it waits and is recorded on opt-in or dropped on opt-out. Config and Media record their
 * lifecycle and media hits here too.
 */
package com.adobe.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Analytics {

    /**
     * One recorded hit. type is "state", "action", "referrer", "lifecycle" or "media"; name is the
     * state or action name, the referrer string, "Lifecycle", or the media event ("open", "play",
     * "stop", "milestone", "close").
     */
    public static final class Hit {
        public final String type;
        public final String name;
        public final Map<String, Object> contextData;

        Hit(String type, String name, Map<String, Object> contextData) {
            this.type = type;
            this.name = name;
            this.contextData = Collections.unmodifiableMap(contextData);
        }

        @Override
        public String toString() {
            return type + " " + name + " " + contextData;
        }
    }

    private static final Object _lock = new Object();
    private static final List<Hit> _hits = new ArrayList<Hit>();
    private static final List<Hit> _waitingHits = new ArrayList<Hit>();

    private Analytics() {
    }

    public static void trackState(String state, Map<String, Object> contextData) {
        record("state", state, contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        record("action", action, contextData);
    }

    /**
     * The analytics visitor id of this install, made on first use; null before Config.setContext.
     */
    public static String getTrackingIdentifier() {
        return Config.getInstallId("aid");
    }

    /**
     * Records the install referrer broadcast: its "referrer" extra is a query string such as
     * "utm_source=mail&utm_campaign=spring", recorded with its parameters as context data.
     */
    public static void processReferrer(Context context, Intent intent) {
        String referrer = intent != null ? intent.getStringExtra("referrer") : null;
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        Uri uri = Uri.parse("?" + referrer);
        for (String key : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(key);
            if (value != null) {
                data.put(key, value);
            }
        }
        record("referrer", referrer, data);
    }

    /**
     * The hits recorded so far, oldest first; hits waiting for a privacy choice are not among them.
     */
    public static List<Hit> getHits() {
        synchronized (_lock) {
            return new ArrayList<Hit>(_hits);
        }
    }

    public static void clearHits() {
        synchronized (_lock) {
            _hits.clear();
            _waitingHits.clear();
        }
    }

    static void record(String type, String name, Map<String, Object> contextData) {
        Hit hit = new Hit(type, name, contextData != null ? new HashMap<String, Object>(contextData) : new HashMap<String, Object>());
        MobilePrivacyStatus status = Config.getPrivacyStatus();
        synchronized (_lock) {
            if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN) {
                _hits.add(hit);
            } else if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN) {
                // This stub always holds back hits while the status is unknown. The SDK holds them
                // only when offline tracking is on, and drops them otherwise.
                _waitingHits.add(hit);
            } else {
                return;
            }
        }
        if (Config.isDebugLogging()) {
            Log.d("ADBMobile", (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN ? "Hit: " : "Hit waiting for privacy choice: ") + hit);
        }
    }

    /**
     * Called by Config when the privacy status changes: waiting hits are recorded on opt-in and
     * dropped on opt-out.
     */
    static void onPrivacyStatusChanged(MobilePrivacyStatus status) {
        synchronized (_lock) {
            if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN) {
                _hits.addAll(_waitingHits);
                _waitingHits.clear();
            } else if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
                _waitingHits.clear();
            }
        }
    }
}
