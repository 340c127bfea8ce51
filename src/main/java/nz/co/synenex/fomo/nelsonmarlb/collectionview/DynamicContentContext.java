/*
 * Holds the collection element, dynamic content and shared resources that a piece of dynamic
 * content is shown with. Shared resources are indexed by entity id when the object is constructed.
 * A web view caching flag is also fixed at that point.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview;

import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class DynamicContentContext {
	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final Map<String, SharedResource> _sharedResources;
	private final boolean _enableWebViewCaching;
	
	public DynamicContentContext(CollectionElement collectionElement, DynamicContent dynamicContent, List<SharedResource> sharedResources) {
		this._collectionElement = collectionElement;
		this._dynamicContent = dynamicContent;
		Map<String, SharedResource> sharedResourceMap = new HashMap<>();
		// sharedResources must not be null, or this loop throws. If two resources share an entity
		// id, the later one replaces the earlier one.
		for(SharedResource sr : sharedResources) {
			sharedResourceMap.put(sr.getEntityId(), sr);
		}			
		_sharedResources = sharedResourceMap;
		// Caching is enabled when there are no shared resources, or on Android 5.0 (API 21) and
		// above. For example, it is true on API 19 with an empty list, and false on API 19 with
		// one or more resources.
		this._enableWebViewCaching = this._sharedResources == null || this._sharedResources.isEmpty() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}

	public DynamicContent getDynamicContent() {
		return _dynamicContent;
	}

	public Map<String, SharedResource> getSharedResources() {
		return _sharedResources;
	}
	
	public boolean isWebViewCachingEnabled() {
		return this._enableWebViewCaching;
	}
}
