/*
 * Describes one named link with its href, an optional down-sample map, and a free-form map for any
 * other data.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.Map;

public class LinkDescriptor {
    public String href = null;
    public String name = null;
    public DownSamplesLinkDescriptor downSamplesDescriptor = null;
    public Map<String, Object> otherData = null;
}
