package nz.co.synenex.fomo.nelsonmarlb.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.AppMetrics;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService;

/**
 * Analytics Class for monitoring global app events like app start / stop and track install
 *
 */
@Singleton
public class AnalyticsAppEvents {

    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    AnalyticsTracker _tracker;
    @Inject
    SettingsService _settingsService;
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);
    private boolean _needsInstall = false;
    private final AppMetrics _appMetrics;
    private final List<String> _startedActivities;

    @Inject
    public AnalyticsAppEvents() {
        // Fields must be injected before the constructor body runs, since the metrics and signal
        // registration below read _settingsService and _activityLifecycleService.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _appMetrics = new AppMetrics(_settingsService.getProjectId());
        _startedActivities = new LinkedList<>();


        // Start and resume share one handler, as do pause and stop, so a single activity can be
        // added or removed twice per transition; the list keeps duplicates to balance those pairs.
        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    public void activityCreated(Context applicationContext) {
        // getAndSet makes the launch call happen at most once per instance, even if several
        // activities are created or callers race.
        if (_needsContext.getAndSet(false)) {
            _tracker.trackApplicationLaunched(applicationContext);
        }
    }

    /**
     * Call when the application is first installed.
     */
    public void trackInstall() {
        // Not atomic; it is read and cleared under the _startedActivities lock on the next startup
        // dispatch, so it only affects that one startup.
        _needsInstall = true;
    }

    /** Used for tracking Start and Resume in the application.
     */
    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity activity) {
            _tracker.onActivityResume(activity);

            synchronized (_startedActivities) {
                // add the newly started activity's name to the list
                final String activityClassName = activity.getLocalClassName();
                // Names come from getLocalClassName, so two live instances of the same activity
                // add two equal entries and need two removals.
                _startedActivities.add(activityClassName);

                // if we have just gone active, track that action
                if (_shouldDispatchStartupEvent.getAndSet(false)) {
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();

                    // Install is sent before startup with the same state map, so both actions
                    // carry identical metrics.
                    if (_needsInstall) {
                        _tracker.trackAction("AppInstall", stateObject);
                        _needsInstall = false;
                    }

                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };

    /** Used for tracking Pause and Stop in the application.  If all activities are stopped/paused the application has stopped.
     */
    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity activity) {
            _tracker.onActivityPause();

            synchronized (_startedActivities) {
                // remove the paused/stopped activity's name from the list
                final String activityClassName = activity.getLocalClassName();
                // remove drops only one matching entry; removing a name that was never added
                // leaves the list unchanged.
                _startedActivities.remove(activityClassName);

                // if we have just stopped, track that action
                if (_startedActivities.size() == 0) {

                    _shouldDispatchStartupEvent.set(true);

                    Map<String, Object> stateObject = _appMetrics.getMapForObject();

                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };
}
