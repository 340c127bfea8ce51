package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * User and app state kept in the default shared preferences, the same file the settings screen's
 * check boxes write to.
 */
@Singleton
public class PreferencesService {

    /**
     * The key of the push notification check box in the settings screen (R.string.pref_push_notification).
     */
    public static final String PUSH_ENABLED_STATUS = "pref_push_notification";

    /**
     * The key of the usage tracking check box in the settings screen (R.string.pref_track_usage).
     */
    public static final String ANALYTICS_USAGE_TRACKING_STATUS = "pref_track_usage";

    private final SharedPreferences _preferences;

    @Inject
    public PreferencesService(Context context) {
        // The default file is shared with the settings screen, so the check box keys above read
        // what the user chose there.
        _preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Null when the key was never set.
     */
    public String getString(String key) {
        return _preferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void setString(String key, String value) {
        if (value == null) {
            // apply updates the in-memory values at once and writes to disk in the background.
            _preferences.edit().remove(key).apply();
        } else {
            _preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Null when the key was never set, so callers can tell "no choice yet" from false.
     */
    public Boolean getBoolean(String key) {
        // contains is checked first, because getBoolean alone cannot tell a missing key from a
        // stored false.
        return _preferences.contains(key) ? _preferences.getBoolean(key, false) : null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // defaultValue is returned only when the key was never set.
        return _preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        _preferences.edit().putBoolean(key, value).apply();
    }
}
