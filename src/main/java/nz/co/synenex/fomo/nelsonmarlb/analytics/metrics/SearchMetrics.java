package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

/**
 * Search values under "dps.search.": the term, the earlier term being refined, the number of
 * results and the one-based position of the opened result.
 */
public class SearchMetrics extends AnalyticsMetrics {

    public SearchMetrics() {

    }

    /**
     * Null when no term is set or the stored value is not a String.
     */
    public String getSearchTerm() {
        Object term = getData("term");
        return term instanceof String ? (String) term : null;
    }

    public void setSearchTerm(String searchTerm) {
        setData("term", searchTerm);
    }

    public void setSearchResultCount(int count) {
        setData("resultCount", count);
    }

    public void resetSearchResultCount() {
        // Null removes the key, so the next event carries no count.
        setData("resultCount", null);
    }

    public void setSearchPosition(int position) {
        setData("position", position);
    }

    /**
     * Same as resetSearchResultCount: the next event carries no position.
     */
    public void resetSearchPosition() {
        setData("position", null);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    @Override
    public String getPrefix() {
        return "dps.search.";
    }
}
