package nz.co.synenex.fomo.nelsonmarlb;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.sql.SQLException;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsAppEvents;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

/**
 * The application: builds the Dagger graph from ApplicationModule and runs its static injections,
 * and holds the app-wide state that code without a context reaches statically: the application
 * and its context, the current activity, the publication shown and the build flags.
 */
public class MainApplication extends Application {

    /**
     * Article manifests with an older format version are refused by the manifest parser.
     */
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = Version.fromString("1.0.0");

    /**
     * Set once the install has been reported to analytics, so only the first launch reports it.
     */
    static final String INSTALL_TRACKED_PREFERENCE = "AnalyticsInstallTracked";

    /**
     * Set first thing in onCreate. Until then the static accessors return null, and the ones that
     * call through it fail.
     */
    private static MainApplication _application = null;

    /** From R.bool.preflight: the app previews projects after an account sign-in. */
    private static boolean _isPreflight = false;
    /** From R.bool.performance: the app collects performance logs. */
    private static boolean _isPerformance = false;
    /** From R.bool.is_tablet, which is true for screens at least 600dp wide in both directions. */
    private static boolean _isTablet = false;

    /**
     * Volatile so a read on another thread sees the latest activity without taking a lock.
     */
    private static volatile Activity _currentActivity = null;
    /**
     * Volatile for the same reason as _currentActivity.
     */
    private static volatile boolean _isFirstActivityLaunch = true;

    /**
     * Guards _publication, so the lazy load in getPublication runs once even when two threads ask
     * at the same time.
     */
    private static final Object PUBLICATION_LOCK = new Object();
    private static UnversionedReference<Publication> _publication = null;

    /**
     * Null until onCreate has built it.
     */
    private ObjectGraph _applicationGraph = null;
    /**
     * Null until the first activity is created. AnalyticsLifecycleCallbacks creates it then.
     */
    private AnalyticsAppEvents _analyticsAppEvents = null;

    @Override
    public void onCreate() {
        super.onCreate();
        _application = this;

        // Read before the graph is built, so anything the static injections run already sees the
        // final flags.
        _isPreflight = getResources().getBoolean(R.bool.preflight);
        _isPerformance = getResources().getBoolean(R.bool.performance);
        _isTablet = getResources().getBoolean(R.bool.is_tablet);

        // The graph is stored before the static injections run, because classes built during
        // them read it back through getApplicationGraph().
        _applicationGraph = ObjectGraph.create(new ApplicationModule(this));
        _applicationGraph.injectStatics();

        // Registered after the graph exists, since the callbacks fetch their services from it.
        registerActivityLifecycleCallbacks(new AnalyticsLifecycleCallbacks());
    }

    public ObjectGraph getApplicationGraph() {
        return _applicationGraph;
    }

    //  region static accessors......................................................................

    public static MainApplication getApplication() {
        return _application;
    }

    public static Context getAppContext() {
        return _application;
    }

    /**
     * Needs onCreate to have run; before that _application is null.
     */
    public static String getResourceString(int resId) {
        return _application.getString(resId);
    }

    public static boolean isPreflight() {
        return _isPreflight;
    }

    public static boolean isPerformance() {
        return _isPerformance;
    }

    public static boolean isTablet() {
        return _isTablet;
    }

    /**
     * The started activity, or null when none is; DpsActivity keeps it up to date.
     */
    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        _currentActivity = activity;
    }

    /**
     * True until the first activity launch of this process has been handled.
     */
    public static boolean getIsFirstActivityLaunch() {
        return _isFirstActivityLaunch;
    }

    public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch) {
        _isFirstActivityLaunch = isFirstActivityLaunch;
    }

    /**
     * The version name of the app, e.g. "1.0".
     */
    public static String getViewerVersion() {
        try {
            // Flags 0 asks only for the basic package info, which includes versionName.
            return _application.getPackageManager().getPackageInfo(_application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The error is logged and an empty string is returned instead.
            DpsLog.e(DpsLogCategory.UTILS, e);
            return "";
        }
    }

    /**
     * The publication the app shows. Unless one was set, it is the project of the settings
     * (in preflight, the project picked): the stored reference "urn:" + project id, or, before
     * the first download, a new shell publication that is then persisted.
     */
    public static UnversionedReference<Publication> getPublication() {
        // Loaded once under the lock. Setting null through setPublication makes the next call load
        // again.
        synchronized (PUBLICATION_LOCK) {
            if (_publication == null) {
                _publication = _application.loadPublication();
            }
            return _publication;
        }
    }

    public static void setPublication(UnversionedReference<Publication> publication) {
        synchronized (PUBLICATION_LOCK) {
            _publication = publication;
        }
    }

    //  endregion

    @SuppressWarnings("unchecked")
    private UnversionedReference<Publication> loadPublication() {
        // The stored reference id is "urn:" plus the project id, for example "urn:abc" for project
        // abc.
        final SettingsService settingsService = _applicationGraph.get(SettingsService.class);
        final String projectId = settingsService.getProjectId();

        UnversionedReference<Publication> publication = null;
        // Held so the query does not interleave with other code holding the same lock.
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                publication = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId("urn:" + projectId);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the publication reference of %s", projectId);
            }
        }

        // If nothing is stored or the query failed, a shell for the project and the settings'
        // publication href is created and persisted, and its reference is used.
        if (publication == null) {
            final Publication shell = _applicationGraph.get(EntityFactory.class)
                    .createPublication(projectId, settingsService.getPublicationHref());
            shell.backgroundPersist();
            publication = shell.getPublication();
        }
        return publication;
    }

    /**
     * Starts app-level analytics with the first activity, and reports the install on the first
     * launch ever.
     */
    private class AnalyticsLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only the first activity created in this process does the one-time setup. Later ones
            // only report activityCreated.
            if (_analyticsAppEvents == null) {
                _analyticsAppEvents = _applicationGraph.get(AnalyticsAppEvents.class);

                final PreferencesService preferencesService = _applicationGraph.get(PreferencesService.class);
                // The flag is set right after tracking, so the install is reported once per
                // install rather than once per process.
                if (!preferencesService.getBoolean(INSTALL_TRACKED_PREFERENCE, false)) {
                    _analyticsAppEvents.trackInstall();
                    preferencesService.setBoolean(INSTALL_TRACKED_PREFERENCE, true);
                }
            }
            // This runs for every created activity, including one re-created after a configuration
            // change.
            _analyticsAppEvents.activityCreated(getApplicationContext());
        }

        /**
         * Only creation matters to analytics; the other lifecycle events are left empty.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
