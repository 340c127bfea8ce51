/*
 * Marks a metered read: "dps.metered.consumed" is set to 1 when constructed, and a dwell time can
 * be added afterwards.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics {
	public MeteredMetrics() {
		setData("consumed", 1);
	}

	public void setDwellTime(double dwellTime) {
		setData("dwellTime", dwellTime);
	}
    @Override
    public String getPrefix() {
        return "dps.metered.";
    }
}
