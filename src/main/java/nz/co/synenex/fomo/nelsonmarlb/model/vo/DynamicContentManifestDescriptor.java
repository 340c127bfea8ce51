/*
 * Describes a dynamic content manifest: format and viewer versions, modification date, index type
 * and href, overlays href, and resources keyed by string.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.Date;
import java.util.HashMap;

import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

public class DynamicContentManifestDescriptor extends EntityDescriptor {

    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public Date dateModified = null;
    public String indexType = null;
    public String indexHRef = null;
    public String overlaysHRef = null;
    public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
    public Resource[] sharedResources = null;

    /**
     * The literal is compared on the left, so a null indexType returns false instead of throwing.
     * The match is exact and case-sensitive.
     */
    public boolean isHtmlIndexType() {
        return "text/html".equals(indexType);
    }

}
