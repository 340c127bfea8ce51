/*
 * A mutable record of one analytics request, passed to AnalyticsEventHandler as a Message's obj
 * and dispatched by its type. Callers set the public fields directly, and each handler branch
 * reads only the ones it needs: context for APP_LAUNCH, activity for APP_RESUME, configValue for
 * SET_PRIVACY, pushIdentifier for SET_PUSH_IDENTIFIER, and name and data for the rest.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.model.enums.Orientation;

/**
 * A simple wrapper class for analytics event actions / state tracking
 *
 */
public class AnalyticsEvent {

    /**
     * Each constant maps to one case in the handler's switch; SETUP has no case there and reaches
     * its IllegalArgumentException.
     */
    enum EventType {
        SETUP, ACTION, STATE, APP_LAUNCH, APP_RESUME, APP_PAUSE, MEDIA, SET_PRIVACY, SET_PUSH_IDENTIFIER;
    }

    public String eventName;
    public String pageName;
    public Map<String, Object> eventData;
    public EventType type;
    public Activity activity;
    public Context context;
    public boolean configValue;
    public String pushIdentifier;

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData, String pageName) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    /**
     * Writes into the caller's map in place; does nothing when eventData is null.
     */
    public void addNetwork(boolean isOnline) {
        if (eventData != null) {
            eventData.put("dps.app.network", isOnline ? "Online": "Offline");
        }
    }

    /**
     * orientation must be non-null whenever eventData is set, since toString is called on it.
     */
    public void addOrientation(Orientation orientation) {
        if (eventData != null) {
            eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    /**
     * Leaves eventName and eventData null, which suits types whose handling reads neither, such as
     * APP_PAUSE.
     */
    public AnalyticsEvent(EventType type) {
        this.type = type;
    }

    public EventType getEventType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * For example, an event built with name "Article" and no page name reports "Article" as its
     * page.
     */
    public String getPageName() {
        return (pageName != null) ? pageName : eventName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public boolean getEventConfigValue() {
        return configValue;
    }

    public Context getContextForAnalytics() {
        return context;
    }

    public Activity getActivityForAnalytics() {
        return activity;
    }
}
