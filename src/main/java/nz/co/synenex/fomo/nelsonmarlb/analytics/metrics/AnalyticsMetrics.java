/*
 * Base for the metric groups: every key is stored with the subclass prefix in front, so
 * setData("name", x) with prefix "dps.ad." writes "dps.ad.name". Null and blank-string values
 * remove the key instead of being stored.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AnalyticsMetrics {

    protected Map<String, Object> _metrics = new ConcurrentHashMap<>();

    public Object getData(final String key) {
        return _metrics.get(this.getPrefix() + key);
    }

    public void setData(final String key, Object obj) {
        // A value of "  " or null deletes the key, so absent or whitespace-only values never reach
        // the map.
        if (obj == null || obj instanceof String && ((String) obj).trim().isEmpty()) {
            _metrics.remove(this.getPrefix() + key);
        } else {
            _metrics.put(this.getPrefix() + key, obj);
        }
    }

    protected void clearMetrics() {
        _metrics.clear();
    }

    public abstract String getPrefix();

    /**
     * Returns the live map itself, so callers see later changes.
     */
    public Map<String, Object> getMapForObject() {
        return _metrics;
    }

    /**
     * Null when "name" is unset or not a String.
     */
    public String getPageName() {
        Object pageName = this.getData("name");
        return pageName instanceof String ? (String) pageName : null;
    }
}
