/*
 * Stand-in for the Adobe Mobile SDK's com.adobe.mobile.MediaSettings, which is not served: the
 * description of one tracked media item, made by Media.settingsWith.
 */
package com.adobe.mobile;

public class MediaSettings {
    public String name;
    public double length;
    public String playerName;
    public String playerID;
    /**
     * Percentages of the length, comma separated, at which Media records a milestone.
     */
    public String milestones;
    /**
     * Kept for the caller; the stand-in records no segments.
     */
    public boolean segmentByMilestones;
    /**
     * A close within this many seconds of the end counts as a completed view.
     */
    public int completeCloseOffsetThreshold;

    MediaSettings() {
    }
}
