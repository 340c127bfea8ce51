/*
 * Gathers app-wide values once, when constructed, under "dps.app.": the build kind, viewer
 * version, package name, publication id and app label. The application context from
 * MainApplication must be available at that point.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics {

    /**
     * Public, static and not final; getPrefix returns whatever it holds.
     */
    public static String APP_PREFIX = "dps.app.";

    public AppMetrics(String publicationId) {

        Context appContext = MainApplication.getAppContext();
        boolean isDevelopment = ConfigurationUtils.isDevelopmentBuild(appContext);
        // Stores "Development" or "Distribution" depending on the build check.
        setData("viewerType", isDevelopment ? "Development" : "Distribution");

        setData("viewerVer", MainApplication.getViewerVersion());

        String packageName = appContext.getPackageName();
        PackageManager packageManager = appContext.getPackageManager();

        setData("pubName", packageName);
        setData("pubId", publicationId);

        // If the package lookup fails, only "pubTitle" is left out and the other values stay.
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The label comes back as a CharSequence and is turned into a String before storing.
            setData("pubTitle", String.valueOf(packageManager.getApplicationLabel(applicationInfo)));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }
    }
    @Override
    public String getPrefix() {
        return APP_PREFIX;
    }

}
