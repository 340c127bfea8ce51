/*
 * Turns Android activity lifecycle callbacks for the whole application into signals that other
 * code can subscribe to. The constructor registers one inner listener with the application and
 * creates one signal per lifecycle event from the injected factory. Each callback of that listener
 * dispatches the activity on the matching signal, or the activity paired with its bundle for the
 * created and save-instance-state events. Only the started, resumed, paused and stopped signals
 * are handed out through getters.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * One instance per object graph, so the listener is registered with the application once and every
 * subscriber shares the same signals.
 */
@Singleton
public class ActivityLifecycleService {

	/**
	 * The created and save-instance-state signals carry an ActivityBundle because those callbacks
	 * also receive a Bundle; the rest carry only the activity.
	 */
	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
	private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
	private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

	@Inject
	public ActivityLifecycleService(MainApplication app,
									SignalFactory signalFactory
	) {
        // The listener is a non-static inner class, so its callbacks dispatch on the signal fields
        // of this very instance.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

		_activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
	}

    /**
     * The getters return the signals typed as Signal rather than SignalImpl, and dispatching stays
     * with the listener.
     */
    public Signal<Activity> getActivityStartedSignal() { return _activityStartedSignal; }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityStoppedSignal() {
        return _activityStoppedSignal;
    }


    private class ActivityLifecycleCallbackListener implements
            Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The post-resumed signal is dispatched with the same activity, and only after the
            // resumed dispatch call has returned.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * Pairs an activity with the bundle from its callback. In onActivityCreated the bundle is null
     * when the activity starts with no saved state.
     */
    public static class ActivityBundle
    {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle)
        {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
