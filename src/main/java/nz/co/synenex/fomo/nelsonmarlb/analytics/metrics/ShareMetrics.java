package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

/**
 * The channel an article was shared through, under "dps.share.".
 */
public class ShareMetrics extends AnalyticsMetrics {

    public ShareMetrics() {

    }

    /**
     * Replaces whatever an earlier share left, so each event carries only its own channel.
     */
    public void setMetrics(String shareChannel) {
        // Cleared first; a null or blank channel leaves the map empty.
        clearMetrics();
        setData("channel", shareChannel);
    }

    @Override
    public String getPrefix() {
        return "dps.share.";
    }
}
