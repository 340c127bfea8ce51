/*
 * Rebuilds a filtered collection around freshly queried content visibility without fetching a new
 * descriptor. doWork fills a minimal CollectionDescriptor from the current entity and asks
 * EntitlementService for the visibility of its restricted content metadata. It extends the
 * visibility expiry when a response arrives, then gets or creates the matching filtered
 * collection, persists it and sets it as latest. Unlike CollectionUpdateCheckOperation, it neither
 * processes dependencies nor calls setUpdateCompleted.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;

/**
 * Checks the content visibility of the collection and updates it.
 */
public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation
{
    @Inject EntitlementService _entitlementService;
    private UnversionedReference<FilteredCollection> _collection;

    public CollectionVisibilityCheckOperation(final UnversionedReference<FilteredCollection> collection)
    {
        super(collection);
        this._collection = collection;
    }

    @Override
    protected void doWork() throws Throwable
    {
        FilteredCollection currentEntity = this._collection.getCurrent();
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.entityId = currentEntity.getEntityId();
        desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
        desc.isSideloaded = false;
        // A null response still produces an entity, only without visibility, and the expiry below
        // is left unchanged.
        desc.contentVisibilityResponse = this._entitlementService.getContentVisibility(this._collection.getCurrent().getRestrictedContentMetadataMap());
        if (desc.contentVisibilityResponse != null)
        {
            this._collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
        }

        FilteredCollection latestEntity = this._entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();

        // The reference is persisted only after the new latest entity has been persisted and
        // assigned.
        this._collection.setLatest(latestEntity);
        this._collection.persist();
    }

    @Override
    public String getThreadDescription()
    {
        return this._collection.toString();
    }
}
