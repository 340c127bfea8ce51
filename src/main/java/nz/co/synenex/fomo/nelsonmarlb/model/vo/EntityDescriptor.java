/*
 * Abstract root of the descriptors. It carries identity, naming, version and timestamp fields,
 * named links, edge auth token data and a sideloaded flag.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor {

    /**
     * Has no initializer, so it is null until set, unlike the primitive isSideloaded below, which
     * can only be false or true.
     */
    public Boolean isShell;
    public String selfHref = null;
    public String entityId = null;
    public String name = null;
    public String version = null;
    public Date published = null;
    public Date created = null;
    public Date modified = null;
    public String publicationId = null;
    public String url = null;
    public Map<String, LinkDescriptor> links = null;

    public String edgeAuthToken = null;
    public Long edgeAuthTokenTimestamp = null;
    public Long edgeAuthTokenExpiration = null;
    public Long edgeAuthTokenDuration = null;
    public String edgeAuthTokenScope = null;

    public boolean isSideloaded = false;
}
