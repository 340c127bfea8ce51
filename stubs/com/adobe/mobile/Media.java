/*
 * Stand-in for the Adobe Mobile SDK's media tracking, com.adobe.mobile.Media, which is not
 * served. It follows each opened media item by name and records a "media" hit through Analytics
 * for each event: open, play, stop, each milestone passed between a play and the next stop, and
 * close (whose "a.media.complete" tells whether it closed within completeCloseOffsetThreshold
 * seconds of the end). Events for a name that is not open are ignored, as the SDK does.
 */
package com.adobe.mobile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Media {

    /**
     * Called with the context data of each event of the media item it was opened with.
     */
    public interface MediaCallback<T> {
        void call(T item);
    }

    private static class Session {
        MediaSettings settings;
        MediaCallback<Map<String, Object>> callback;
        double playedFrom = -1;
        double offset = 0;
        final Set<Integer> milestonesPassed = new HashSet<Integer>();
    }

    private static final Map<String, Session> _sessions = new HashMap<String, Session>();

    private Media() {
    }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        MediaSettings settings = new MediaSettings();
        settings.name = name;
        settings.length = length;
        settings.playerName = playerName;
        settings.playerID = playerID;
        return settings;
    }

    @SuppressWarnings("unchecked")
    public static void open(MediaSettings settings, MediaCallback callback) {
        Session session = new Session();
        session.settings = settings;
        session.callback = callback;
        synchronized (_sessions) {
            _sessions.put(settings.name, session);
        }
        record(session, "open", null);
    }

    public static void play(String name, double offset) {
        Session session = getSession(name);
        if (session != null) {
            session.playedFrom = offset;
            session.offset = offset;
            record(session, "play", null);
        }
    }

    public static void stop(String name, double offset) {
        Session session = getSession(name);
        if (session == null) {
            return;
        }
        session.offset = offset;
        // Milestones passed while playing, in order, then the stop.
        if (session.playedFrom >= 0 && session.settings.milestones != null && session.settings.length > 0) {
            for (String part : session.settings.milestones.split(",")) {
                int milestone = Integer.parseInt(part.trim());
                double at = session.settings.length * milestone / 100d;
                if (session.playedFrom < at && at <= offset && session.milestonesPassed.add(milestone)) {
                    record(session, "milestone", milestone);
                }
            }
        }
        record(session, "stop", null);
        session.playedFrom = -1;
    }

    public static void close(String name) {
        Session session;
        synchronized (_sessions) {
            session = _sessions.remove(name);
        }
        if (session != null) {
            record(session, "close", null);
        }
    }

    private static Session getSession(String name) {
        synchronized (_sessions) {
            return _sessions.get(name);
        }
    }

    private static void record(Session session, String event, Integer milestone) {
        MediaSettings settings = session.settings;
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("a.media.name", settings.name);
        data.put("a.media.length", settings.length);
        data.put("a.media.playerName", settings.playerName);
        data.put("a.media.offset", session.offset);
        if (milestone != null) {
            data.put("a.media.milestone", milestone);
        }
        if ("close".equals(event)) {
            data.put("a.media.complete", session.offset >= settings.length - settings.completeCloseOffsetThreshold);
        }
        Analytics.record("media", event, data);
        if (session.callback != null) {
            // This callback gets the hit's context data map. The SDK's media callback gets a
            // MediaState object instead.
            session.callback.call(data);
        }
    }
}
