/*
 * Builds alert dialogs on the activity currently in front, styled with the settings chrome
 * descriptor and the injected font utilities.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.Activity;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeAlertDialog;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

@Singleton
public class AlertUtils {

    /**
     * These fields are set by member injection after the empty constructor runs, so they are still
     * null inside the constructor.
     */
    @Inject
    PreferencesService _preferencesService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    FontUtils _fontUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * Returns null instead of a dialog when no activity is current, after logging an error, so
     * callers must check the result before using it.
     */
    public ChromeAlertDialog createAlertBuilder() {
        // the dialog needs the currently active activity, taken from the application
        Activity currentActivity = MainApplication.getCurrentActivity();
        ChromeAlertDialog dialog = null;
        if (currentActivity != null) {
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
            dialog = new ChromeAlertDialog(MainApplication.getCurrentActivity(), ccsd, _fontUtils);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }
        return dialog;
    }
}
