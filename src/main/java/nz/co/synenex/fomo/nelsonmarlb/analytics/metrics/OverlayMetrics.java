/*
 * Describes an overlay under "dps.rich.". It stores the overlay's id, a type for video, button or
 * webview overlays, and the source URL for video. Two shared instances carry only the engagement
 * kind, auto-play or user-initiated. For overlays, the page name comes from the id instead of the
 * name.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ButtonOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.WebviewOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.OverlayType;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {

    /**
     * Lowercase values, supplied by toString.
     */
    public enum EngagementType {
        USER_INITIATED("userInitiated"),
        AUTO_PLAY("autoPlay");

        private final String _value;

        private EngagementType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }

    }

    /**
     * Single static instances that hold only the engagement entry; every use refers to the same
     * map.
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);


    public OverlayMetrics(EngagementType type) {
        setData("engagement", type);
    }

    /**
     * A null overlay gives an empty map.
     */
    public OverlayMetrics(Overlay overlay) {
        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay) {
        clearMetrics();
        if (overlay != null) {

            setData("id", overlay.id);

            if (overlay instanceof VideoOverlay) {
                setData("type", OverlayType.VIDEO);
                VideoOverlay videoOverlay = (VideoOverlay) overlay;
                setData("url", videoOverlay.source);
            } else if (overlay instanceof ButtonOverlay) {
                setData("type", OverlayType.HYPERLINK);
            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);
            } else {
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.rich.";
    }

    /**
     * Overlays are keyed by id, so the id serves as the page name; null if absent or not a String.
     */
    @Override
    public String getPageName() {
        Object pageName = this.getData("id");
        return pageName instanceof String ? (String) pageName : null;
    }
}
