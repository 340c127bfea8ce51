/*
 * Turns app events (actions, states, media, URL clicks, launch, resume, pause, push token,
 * privacy) into AnalyticsEvent objects and posts them through one lazily created
 * AnalyticsEventHandler. Every public tracking call funnels into sendMessageToLibrary, which adds
 * network and orientation data before queueing. The privacy flag held in _optInStatus is set only
 * by setPrivacyStatus, which reads or follows the choice saved in PreferencesService; the opt-in
 * dialog writes that saved choice. Device identifiers come from the Adobe Mobile SDK, with
 * ANDROID_ID as a fallback.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.OverlayType;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeAlertDialog;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

@Singleton
public class AnalyticsTracker
{
    /**
     * The activity the current dialog was built for; a prompt request from a different activity
     * rebuilds the dialog.
     */
    private Activity _cachedActivity = null;
    /**
     * Stays false until setPrivacyStatus is called, so isOptedIn reports false before then.
     */
    private boolean _optInStatus = false;
    private AnalyticsEventHandler _analyticsHandler;
    /**
     * Together with _handlerLock, ensures only one AnalyticsEventHandler is created even when the
     * first events arrive on several threads.
     */
    private boolean _isHandlerInitialized = false;
    private final Object _handlerLock = new Object();
    private AlertDialog _alertDialog;

    @Inject AlertUtils _alertUtils;
    @Inject PreferencesService _preferencesService;
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;
    @Inject DeviceUtils _deviceUtils;

    /**
     * Each constant's toString returns its label (for example "InAppViewer") rather than the
     * constant name; trackURLClick stores the constant under dps.rich.destination.
     */
    public enum UrlDestination
    {
        IN_APP_VIEWER("InAppViewer"), IN_DEVICE_BROWSER("InDeviceBrowser"), IN_WEB_VIEWER("InWebViewer");

        private String _destination;

        UrlDestination(String destination)
        {
            _destination = destination;
        }

        @Override
        public String toString()
        {
            return _destination;
        }
    }

    @Inject
    public AnalyticsTracker(){}

    /**
     * All three must hold: the setting is present and true, the app is not in preview, and no
     * choice is saved. For example, once the user taps either prompt button a Boolean is saved, so
     * this returns false from then on.
     */
    public boolean isOptInDialogRequired()
    {
        Boolean confStatus = (Boolean)this._settingsService.getBoolean("Analytics/ShowOptInDialog");

        // required only if enabled in settings, not in preview mode and the user has not chosen yet
        return (confStatus != null && confStatus == true && !_settingsService.isPreview() &&
                this._preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null);
    }

    /**
     * A null argument restores the saved choice. With nothing saved, the default is opted in
     * outside preview and opted out in preview. An explicit true or false is used as given and is
     * not saved here, because the dialog buttons save it. A SET_PRIVACY event is sent on every
     * call, even if the value is unchanged.
     */
    public void setPrivacyStatus(Boolean userHasOptedIn)
    {
        if (userHasOptedIn == null)
        {
            Boolean savedOptInStatus = this._preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
            if (savedOptInStatus == null)
            {
                if(!_settingsService.isPreview())
                {
                    _optInStatus = true;
                }
                else
                {
                    _optInStatus = false;
                }
            }
            else
            {
                _optInStatus = savedOptInStatus;
            }
        }
        else if (userHasOptedIn == true)
        {
            _optInStatus = true;
        }
        else
        {
            _optInStatus = false;
        }
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        event.configValue = _optInStatus;
        sendMessageToLibrary(event);
    }

    public boolean isOptedIn() { return _optInStatus; }

    /**
     * The dialog is rebuilt when none exists or the activity has changed; otherwise a hidden
     * existing dialog is shown again. It cannot be cancelled, so the user must choose. Each button
     * saves the choice before calling setPrivacyStatus, so isOptInDialogRequired turns false and
     * later null restores find the saved value.
     */
    public void showEnableUsageTrackerPrompt(Activity activity) {
        if(_alertDialog == null || activity != _cachedActivity) {
            dismissEnableUsageTrackerPrompt();
            ChromeAlertDialog builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
            builder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
            builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The user has given privacy status
                    _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
                    setPrivacyStatus(true);
                }
            });
            builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
                    setPrivacyStatus(false);
                }
            });
            builder.setCancelable(false);
            _alertDialog = builder.show();
            _cachedActivity = activity;
        }
        else if(_alertDialog != null && !_alertDialog.isShowing())
        {
            _alertDialog.show();
        }
    }

    /**
     * Clearing the reference makes the next showEnableUsageTrackerPrompt build a fresh dialog.
     */
    public void dismissEnableUsageTrackerPrompt() {
        if (_alertDialog != null) {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }

    /**
     * The Analytics tracking id is preferred, with the Marketing Cloud visitor id as a fallback;
     * the result can still be null if both are null.
     */
    public static String getTrackingIdentifier()
    {
        String trackingIdentifier = Analytics.getTrackingIdentifier();
        if (trackingIdentifier == null)
        {
            trackingIdentifier = Visitor.getMarketingCloudId();
        }
        return trackingIdentifier;
    }

    /**
     * In preflight the result is always ANDROID_ID. Otherwise the tracking identifier is used, and
     * ANDROID_ID only when that identifier is null.
     */
    public String getDeviceId()
    {
        String deviceId;
        if(MainApplication.isPreflight()) {
            deviceId = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else {
            String trackingIdentifier = getTrackingIdentifier();
            if(trackingIdentifier != null)
                deviceId = trackingIdentifier;
            else
                deviceId = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public void setPushIdentifier(String token)
    {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
        event.pushIdentifier = token;
        sendMessageToLibrary(event);
    }

    /**
     * A call with no maps passes an empty array, so combineMetrics returns an empty map rather
     * than null.
     */
    public void trackAction(String actionName, Map<String, Object>... listOfMap)
    {
        Map<String,Object> combinedMap = combineMetrics(listOfMap);
        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, combinedMap));
    }

    /**
     * The state name is written under both dps.state and dps.event after merging, so it replaces
     * any value the input maps gave for those keys.
     */
    public void trackState(String stateName, String pageName, Map<String, Object>... listOfMap)
    {
        Map<String,Object> dataToSend = combineMetrics(listOfMap);
        dataToSend.put("dps.state", stateName);
        dataToSend.put("dps.event", stateName);
        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.STATE, stateName, dataToSend, pageName));
    }

    public void trackMedia(String eventName, Map<String, Object>... listOfMap)
    {
        Map<String,Object> combinedMap = combineMetrics(listOfMap);
        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, combinedMap));
    }

    public void trackApplicationLaunched(Context context)
    {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        event.context = context;
        sendMessageToLibrary(event);
    }

    public void onActivityResume(Activity activity)
    {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        event.activity = activity;
        sendMessageToLibrary(event);
    }

    public void onActivityPause()
    {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
        sendMessageToLibrary(event);
    }

    /**
     * The APPLICATION rich type is added only when combineMetrics returns null, which happens when
     * a null array is passed; a call with no maps gets an empty map without it. A null url or
     * urlDestination makes ConcurrentHashMap.put throw NullPointerException. trackAction then
     * copies everything into another new map.
     */
    public void trackURLClick(String url, UrlDestination urlDestination, Map<String, Object>... listOfMap)
    {
        Map<String, Object> combinedMap = combineMetrics(listOfMap);
        if(combinedMap == null)
        {
            combinedMap = new ConcurrentHashMap<String, Object>();
            combinedMap.put("dps.rich.type", OverlayType.APPLICATION);
        }

        combinedMap.put("dps.rich.url", url);
        combinedMap.put("dps.rich.destination", urlDestination);
        trackAction("URLClick", combinedMap);
    }

    /**
     * The handler is created on the first event, under the lock. Network and orientation are
     * captured on the caller's thread at send time, not when the handler processes the message. A
     * new Message carries the event to the handler.
     */
    private void sendMessageToLibrary(AnalyticsEvent event)
    {
        synchronized (_handlerLock)
        {
            if (_isHandlerInitialized == false)
            {
                _analyticsHandler = new AnalyticsEventHandler(this);
                _isHandlerInitialized = true;
            }
        }
        event.addNetwork(_networkUtils.isOnline());
        event.addOrientation(_deviceUtils.getCurrentOrientation());

        if(event.eventData != null)
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s", event.type, event.eventName, event.eventData.toString());
        else
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data", event.type, event.eventName);

        Message msg = new Message();
        msg.what = 1;
        msg.obj = event;
        _analyticsHandler.sendMessage(msg);
    }

    /**
     * Maps are merged in argument order, so a later map wins on key clashes: ({a:1}, {a:2, b:3})
     * gives {a:2, b:3}. A null array returns null. A null element, or any null key or value, makes
     * ConcurrentHashMap.putAll throw NullPointerException.
     */
    public static Map<String,Object> combineMetrics(Map<String,Object>... listOfMap)
    {
        Map<String,Object> combinedMap = null;

        if(listOfMap != null)
        {
            combinedMap = new ConcurrentHashMap<String,Object>();
            for(Map<String,Object> currentMap:listOfMap)
            {
                combinedMap.putAll(currentMap);
            }
        }

        return combinedMap;
    }
}
