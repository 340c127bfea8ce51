/*
 * Holds a map from integer keys to href strings for a link's down samples; it is null until
 * assigned.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {
    public Map<Integer, String> downSamples = null;
}
