/*
 * Holds a manifest's versions, its resources keyed by string, its shared resources in a list, and
 * a map from each shared Resource to its join record.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

public class ManifestJsonDescriptor extends EntityDescriptor {

    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
    public final List<Resource> sharedResources = new ArrayList<Resource>();
    /**
     * Resource does not override equals or hashCode, so this map matches keys by identity, and a
     * lookup needs the same Resource instance that was put in.
     */
    public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap = new HashMap<Resource, DynamicContentSharedResource>();
}
