/*
 * Opens named shared preference files through the Context injected into this singleton, so callers
 * need not hold a Context themselves.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out named preference files of the application context.
 */
@Singleton
public class SharedPreferencesFactory {

    private final Context _context;

    @Inject
    public SharedPreferencesFactory(Context context) {
        _context = context;
    }

    /**
     * The name and mode pass unchanged to the platform, so one name gives the same preference file
     * each time.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return _context.getSharedPreferences(name, mode);
    }
}
