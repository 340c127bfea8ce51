/*
 * Stand-in for the Adobe Mobile analytics SDK's com.adobe.mobile.Config, which is not served. It
 * keeps the SDK's settings: the context, the notification icon, debug logging, the push
 * identifier (readable with getPushIdentifier) and the privacy status, which is kept in the app's
 * shared preferences across starts, as the SDK does (opted in until set). Lifecycle collection
 * records a "lifecycle" hit through Analytics at the start of each session: the first resume, or
 * a resume more than five minutes after the last pause, with the launch count and, on the first
 * launch ever, the install event.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Config {

    private static final String PREFERENCES = "ADBMobileStandIn";
    private static final String PRIVACY_KEY = "privacyStatus";
    private static final String LAUNCHES_KEY = "launches";
    /**
     * Fixed at five minutes. The SDK reads this timeout from lifecycleTimeout in
     * ADBMobileConfig.json, where it defaults to 300 seconds.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 300 * 1000;

    private static volatile Context _context;
    private static volatile MobilePrivacyStatus _privacyStatus;
    private static volatile int _smallIconResourceId;
    private static volatile boolean _debugLogging;
    private static volatile String _pushIdentifier;
    private static boolean _isCollectingLifecycle = false;
    private static long _pausedAt = 0;

    private Config() {
    }

    public static void setContext(Context context) {
        _context = context.getApplicationContext();
        // A status set before the context is kept now.
        if (_privacyStatus != null) {
            getPreferences().edit().putString(PRIVACY_KEY, _privacyStatus.name()).apply();
        }
    }

    public static void setSmallIconResourceId(int resourceId) {
        _smallIconResourceId = resourceId;
    }

    public static MobilePrivacyStatus getPrivacyStatus() {
        MobilePrivacyStatus status = _privacyStatus;
        if (status == null) {
            // The default is not kept, so a status stored earlier is still read once the context
            // is set.
            SharedPreferences preferences = getPreferences();
            String stored = preferences != null ? preferences.getString(PRIVACY_KEY, null) : null;
            if (stored == null) {
                // With nothing stored this stub is always opted in. The SDK takes this default
                // from privacyDefault in its config file.
                return MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN;
            }
            status = MobilePrivacyStatus.valueOf(stored);
            _privacyStatus = status;
        }
        return status;
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
        _privacyStatus = status;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putString(PRIVACY_KEY, status.name()).apply();
        }
        Analytics.onPrivacyStatusChanged(status);
    }

    public static void setDebugLogging(Boolean debugLogging) {
        _debugLogging = debugLogging != null && debugLogging;
    }

    static boolean isDebugLogging() {
        return _debugLogging;
    }

    public static void setPushIdentifier(String registrationId) {
        _pushIdentifier = registrationId;
    }

    /**
     * The push token last given to setPushIdentifier (null after opt-out).
     */
    public static String getPushIdentifier() {
        return _pushIdentifier;
    }

    /**
     * The app never sets a user identifier, so there is none.
     */
    public static String getUserIdentifier() {
        return null;
    }

    public static void collectLifecycleData(Activity activity) {
        if (_context == null && activity != null) {
            _context = activity.getApplicationContext();
        }
        Map<String, Object> data;
        synchronized (Config.class) {
            if (_isCollectingLifecycle) {
                return;
            }
            _isCollectingLifecycle = true;
            // A resume soon after a pause goes on with the same session.
            if (_pausedAt != 0 && System.currentTimeMillis() - _pausedAt <= SESSION_TIMEOUT_MILLIS) {
                return;
            }
            // Only the launch count, launch event and install event are sent. The SDK's lifecycle
            // hit carries many more metrics.
            data = new HashMap<String, Object>();
            data.put("a.LaunchEvent", "LaunchEvent");
            SharedPreferences preferences = getPreferences();
            if (preferences != null) {
                int launches = preferences.getInt(LAUNCHES_KEY, 0) + 1;
                preferences.edit().putInt(LAUNCHES_KEY, launches).apply();
                data.put("a.Launches", launches);
                if (launches == 1) {
                    data.put("a.InstallEvent", "InstallEvent");
                }
            }
        }
        Analytics.record("lifecycle", "Lifecycle", data);
    }

    public static void pauseCollectingLifecycleData() {
        synchronized (Config.class) {
            if (_isCollectingLifecycle) {
                _isCollectingLifecycle = false;
                _pausedAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * A random id kept per install under the given key, made on first use; null without a context.
     */
    static synchronized String getInstallId(String key) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return null;
        }
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            preferences.edit().putString(key, id).apply();
        }
        return id;
    }

    private static SharedPreferences getPreferences() {
        Context context = _context;
        return context != null ? context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
    }
}
