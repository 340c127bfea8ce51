/*
 * Forwards analytics requests to the Adobe Mobile SDK on its own background thread, so SDK calls
 * run off the caller's thread. The constructor starts the thread and binds an inner Handler to its
 * looper; sendMessage queues work and handleMessage runs each event one at a time, switching on
 * its type. The enabled, privacy and debug flags are read and written only inside that handler, so
 * they need no locking. APP_LAUNCH turns tracking on and SET_PRIVACY sets it either way, while
 * actions, states and media are dropped until tracking is on.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.AppMetrics;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Separate Analytics Thread to prevent UI locking when events are recorded.
 *
 */
public class AnalyticsEventHandler extends HandlerThread {

    private final AnalyticsTracker _tracker;
    private final Handler _handler;
    private boolean _isAnalyticsEnabled = false;
    /**
     * Set once an explicit opt-in or opt-out has been handled, so a later launch keeps that
     * choice.
     */
    private boolean _isPrivacyStatusUpdated = false;
    private boolean _isDebugLogging = false;

    public AnalyticsEventHandler(AnalyticsTracker tracker) {
        super("AnalyticsEventHandler");
        // start() must come before getLooper(), which returns null for a thread that has not
        // started.
        start();
        _tracker = tracker;
        _handler = new AnalyticsHandler(getLooper());
    }

    /**
     * The message must have what == 1 and an AnalyticsEvent as obj, or the handler thread throws
     * IllegalArgumentException.
     */
    public void sendMessage(Message message) {
        _handler.sendMessage(message);
    }

    private class AnalyticsHandler extends Handler {
        public AnalyticsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                // In preflight mode every analytics message is dropped without effect.
                if (MainApplication.isPreflight()) {
                    return;
                }

                AnalyticsEvent event = (AnalyticsEvent)msg.obj;
                AnalyticsEvent.EventType eventType = event.getEventType();
                switch (eventType) {
                    case ACTION:
                        trackAction(event);
                        break;
                    case STATE:
                        trackState(event);
                        break;
                    case APP_LAUNCH:
                        initAnalytics(event);
                        break;
                    case APP_RESUME:
                        trackResumeLifecycle(event);
                        break;
                    case APP_PAUSE:
                        trackPauseLifecycle();
                        break;
                    case MEDIA:
                        trackMedia(event);
                        break;
                    case SET_PRIVACY:
                        updatePrivacySettings(event);
                        break;
                    case SET_PUSH_IDENTIFIER:
                        setPushIdentifier(event);
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
                }
            } else {
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }
        }

        /**
         * Exact, case-sensitive match on the two startup action names.
         */
        private boolean isStartupEvent(String eventName) {
            return eventName.compareTo("AppStartup") == 0 || eventName.compareTo("AppInstall") == 0;
        }

        /**
         * Turns tracking on first, then turns it off again if the SDK already holds an opt-out and
         * no explicit choice has been made. For example, SET_PRIVACY(true) queued before
         * APP_LAUNCH sets opt-in and the flag, so launch skips the check and tracking stays on.
         */
        private void initAnalytics(AnalyticsEvent event) {
            Context context = event.getContextForAnalytics();
            Config.setContext(context);

            Config.setSmallIconResourceId(R.drawable.ic_announcement_white);
            _isAnalyticsEnabled = true;

            // Without an explicit user choice, keep an existing opt-out, otherwise fall back to unknown
            if (!_isPrivacyStatusUpdated) {
                if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT){
                    Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                } else {
                    _isAnalyticsEnabled = false;
                }
            }

            Config.setDebugLogging(_isDebugLogging);
        }

        private void setPushIdentifier(AnalyticsEvent event) {
            Config.setPushIdentifier(event.pushIdentifier);
        }

        /**
         * Uses getPageName, so an event without a page name is reported under its event name.
         */
        private void trackState(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                Analytics.trackState(event.getPageName(), event.getEventData());
            }
        }

        /**
         * For startup actions the visitor and user ids are written into the event's own map, so
         * eventData must be non-null and accept puts.
         */
        private void trackAction(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                String eventName = event.getEventName();

                Map<String, Object> eventData = event.getEventData();
                if(isStartupEvent(eventName)) {
                    eventData.put(AppMetrics.APP_PREFIX + "visitorId", _tracker.getDeviceId());
                    String userID = Config.getUserIdentifier();
                    if(userID != null) {
                        eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
                    }
                    DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s", eventName, eventData.toString());
                }
                Analytics.trackAction(eventName, eventData);
            }
        }

        /**
         * Lifecycle collection is not gated on _isAnalyticsEnabled; the SDK applies its own
         * privacy status.
         */
        private void trackResumeLifecycle(AnalyticsEvent event) {
            Activity activity = event.getActivityForAnalytics();
            Config.collectLifecycleData(activity);
        }

        private void trackPauseLifecycle() {

            Config.pauseCollectingLifecycleData();

        }

        /**
         * eventData must hold videoName, mediaSettings and a non-null Double progress, since the
         * cast to double unboxes it. VideoStart opens the session before playing and VideoStop
         * stops before closing; any other name is ignored.
         */
        private void trackMedia(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();
                String videoName = (String)eventData.get("videoName");
                MediaSettings mediaSettings = (MediaSettings)eventData.get("mediaSettings");
                double progress = (double)eventData.get("progress");

                if ("VideoStart".equals(eventName)) {
                    Media.open(mediaSettings, null);
                    Media.play(videoName, progress);
                } else if ("VideoPause".equals(eventName)) {
                    Media.stop(videoName, progress);
                } else if ("VideoResume".equals(eventName)) {
                    Media.play(videoName, progress);
                } else if ("VideoStop".equals(eventName)) {
                    Media.stop(videoName, progress);
                    Media.close(videoName);
                }
            }
        }

        /**
         * The primitive configValue is boxed here; true opts in and enables tracking, false opts
         * out and disables it.
         */
        private void updatePrivacySettings(AnalyticsEvent event) {
            Boolean optInStatus = event.getEventConfigValue();
            if (optInStatus) {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                _isAnalyticsEnabled = true;

            } else {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                _isAnalyticsEnabled = false;
            }
            _isPrivacyStatusUpdated = true;
        }
    }
}
