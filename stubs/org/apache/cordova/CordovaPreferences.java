// Stand-in for Apache Cordova's org.apache.cordova.CordovaPreferences (Cordova is served only from
// 10.x on, built on androidx): the preferences of res/xml/config.xml, with the host activity's intent
// extras read over them.
package org.apache.cordova;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;

public class CordovaPreferences {

    private final HashMap<String, String> prefs = new HashMap<>();
    private Bundle preferencesBundleExtras;

    public void set(String name, String value) {
        prefs.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    /** Extras given here win over the values set from config.xml. */
    public void setPreferencesBundle(Bundle extras) {
        preferencesBundleExtras = extras;
    }

    /**
     * This stub has only getString; Cordova's class also offers getBoolean, getInteger and
     * getDouble.
     */
    public String getString(String name, String defaultValue) {
        if (preferencesBundleExtras != null && preferencesBundleExtras.get(name) != null) {
            return String.valueOf(preferencesBundleExtras.get(name));
        }
        String value = prefs.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? value : defaultValue;
    }
}
