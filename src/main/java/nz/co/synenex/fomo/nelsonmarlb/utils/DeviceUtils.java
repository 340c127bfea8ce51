package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.UserManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.Orientation;

/**
 * Facts about the device, the app package and the screen, and the orientation the app runs in.
 */
@Singleton
public class DeviceUtils {

    /**
     * Where the soft navigation bar sits relative to the activity's window.
     */
    public enum SoftNavigationBarPosition {
        NONE,
        BOTTOM,
        LEFT,
        RIGHT
    }

    private final Context _context;
    private final PreferencesService _preferencesService;

    @Inject
    public DeviceUtils(Context context, PreferencesService preferencesService) {
        _context = context;
        _preferencesService = preferencesService;
    }

    //  region application...........................................................................

    public String getApplicationId() {
        return _context.getPackageName();
    }

    public String getApplicationLabel() {
        // Loaded from the package manager on each call.
        return _context.getApplicationInfo().loadLabel(_context.getPackageManager()).toString();
    }

    /**
     * The version name, e.g. "1.0"; empty when the package can not be read.
     */
    public String getMarketingVersion() {
        final PackageInfo info = getPackageInfo();
        // Gives an empty string rather than null, so callers can put it straight into text.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version code as text, e.g. "1".
     */
    @SuppressWarnings("deprecation")
    public String getClientVersion() {
        final PackageInfo info = getPackageInfo();
        // The int versionCode is deprecated from API 28, hence the suppression. Gives an empty
        // string when the package can't be read.
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private PackageInfo getPackageInfo() {
        try {
            // The catch logs the error and gives null, which both callers turn into "".
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.e(DpsLogCategory.UTILS, e);
            return null;
        }
    }

    //  endregion

    //  region device................................................................................

    /**
     * The model, e.g. "Pixel 7".
     */
    public String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Manufacturer and model for people to read, e.g. "Google Pixel 7"; the manufacturer is left
     * out when the model already starts with it.
     */
    public String getDeviceReadableName() {
        // Either Build field may be null; both become "".
        final String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        final String model = Build.MODEL == null ? "" : Build.MODEL;
        // The check ignores case: "oneplus" with model "ONEPLUS A6" gives "ONEPLUS A6". Only the
        // manufacturer is capitalized in the joined form: "google" with "pixel" gives "Google
        // pixel".
        if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String text) {
        // Only the first character changes; the rest is kept as it is.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public String getEnv(String name) {
        return System.getenv(name);
    }

    /**
     * Whether the app runs for the device's primary user; secondary users can not write to shared
     * external storage.
     */
    public boolean isPrimaryUser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final UserManager userManager = (UserManager) _context.getSystemService(Context.USER_SERVICE);
            // isSystemUser exists only from API 23. Before that, or with no UserManager, the user
            // counts as primary.
            return userManager == null || userManager.isSystemUser();
        }
        return true;
    }

    public AccessibilityManager getAccessibilityManager() {
        return (AccessibilityManager) _context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * The heap the app may use, in megabytes.
     */
    public int getMaxMemory() {
        // Divided before the cast and rounded down: 536870912 bytes gives 512.
        return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    }

    /**
     * The heap in use, in bytes.
     */
    public int getCurrentMemoryUsage() {
        final Runtime runtime = Runtime.getRuntime();
        // The cast holds up to Integer.MAX_VALUE bytes, just under 2 GiB; past that it wraps.
        return (int) (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * The share of the displayed size to ask the server for when fetching sized images: 100, or 50
     * on low-memory devices.
     */
    public int getImageSizePercent() {
        final ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager, the device is not treated as low-RAM, so this gives 100.
        return activityManager != null && activityManager.isLowRamDevice() ? 50 : 100;
    }

    //  endregion

    //  region screen................................................................................

    public float getDeviceDensity() {
        return _context.getResources().getDisplayMetrics().density;
    }

    public Orientation getCurrentOrientation() {
        // Anything but landscape, undefined included, counts as portrait.
        return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The size of the area the activity can draw in, without the navigation bar; in multi-window
     * mode, the activity's own window.
     */
    public Dimension getUsableScreenDimensions(Context context) {
        final Point size = new Point();
        // getSize leaves out the system bars. For an activity, the size comes from its own window
        // manager.
        getDisplay(context).getSize(size);
        return new Dimension(size.x, size.y);
    }

    public Dimension getUsableScreenDimensions() {
        return getUsableScreenDimensions(_context);
    }

    public int getStatusBarHeight() {
        final int id = _context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looked up by name in the platform's resources; 0 when the platform has no such dimen.
        return id > 0 ? _context.getResources().getDimensionPixelSize(id) : 0;
    }

    public int getActionBarHeight(Activity activity) {
        final TypedValue value = new TypedValue();
        // 0 when the theme defines no action bar size.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Found by comparing the full display with the usable area: a shorter area means a bar at the
     * bottom, a narrower one a bar at the side the display is rotated towards.
     */
    public SoftNavigationBarPosition getSoftNavigationBarPosition(Activity activity) {
        final Point realSize = getRealSize(activity);
        final Point size = getUsableSize(activity);
        // Height is checked first, so a display with both differences reports BOTTOM. A real size
        // of 1080x2400 with 1080x2274 usable gives BOTTOM.
        if (realSize.y > size.y) {
            return SoftNavigationBarPosition.BOTTOM;
        } else if (realSize.x > size.x) {
            // Only ROTATION_270 puts the bar on the left; every other rotation gives RIGHT.
            return getDisplay(activity).getRotation() == Surface.ROTATION_270
                    ? SoftNavigationBarPosition.LEFT : SoftNavigationBarPosition.RIGHT;
        }
        return SoftNavigationBarPosition.NONE;
    }

    public int getSoftNavigationBarHeightInActivity(Activity activity) {
        // Never negative: a real height of 2400 with 2274 usable gives 126.
        return Math.max(0, getRealSize(activity).y - getUsableSize(activity).y);
    }

    public int getSoftNavigationBarWidthInActivity(Activity activity) {
        return Math.max(0, getRealSize(activity).x - getUsableSize(activity).x);
    }

    /**
     * Whether the activity hides the system bars in immersive mode.
     */
    public boolean isImmersiveModeEnabled(Activity activity) {
        final int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Either immersive flag is enough.
        return (flags & (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) != 0;
    }

    /**
     * Applies the orientation the app runs in to the activity: in preflight, the orientation the
     * project was opened in; otherwise whichever the user holds the device in.
     *
     * @return true when the activity is not in that orientation now and has to be recreated
     */
    public boolean setOrientation(Activity activity) {
        Orientation fixedOrientation = null;
        if (MainApplication.isPreflight()) {
            // Stored as the enum's text. Any other value, a missing one included, leaves the
            // orientation free.
            final String preflightOrientation = _preferencesService.getString("PreflightOrientation");
            if (Orientation.LANDSCAPE.toString().equals(preflightOrientation)) {
                fixedOrientation = Orientation.LANDSCAPE;
            } else if (Orientation.PORTRAIT.toString().equals(preflightOrientation)) {
                fixedOrientation = Orientation.PORTRAIT;
            }
        }

        if (fixedOrientation == null) {
            // The user's orientation is whatever the activity already has, so no recreation is
            // needed.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return false;
        }

        activity.setRequestedOrientation(fixedOrientation == Orientation.LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Compared with the current configuration: an activity shown in portrait and asked for
        // landscape returns true.
        final boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return isLandscape != (fixedOrientation == Orientation.LANDSCAPE);
    }

    private Display getDisplay(Context context) {
        // An activity reports through its own window manager; any other context uses the system
        // service.
        final WindowManager windowManager = context instanceof Activity
                ? ((Activity) context).getWindowManager()
                : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    private Point getRealSize(Activity activity) {
        final Point size = new Point();
        getDisplay(activity).getRealSize(size);
        return size;
    }

    private Point getUsableSize(Activity activity) {
        final Point size = new Point();
        getDisplay(activity).getSize(size);
        return size;
    }

    //  endregion
}
