/*
 * Fetches the latest descriptor for a filtered collection, decides whether content visibility must
 * be queried again or can be carried over, and stores the result as the reference's latest entity.
 * Search collections are skipped entirely. Otherwise getLatestVersion supplies a
 * CollectionDescriptor. Visibility is refreshed through CollectionDependencyHelper when forced or
 * when any freshness condition fails, and is otherwise copied from the previous
 * FilteredCollectionData. The edge auth token is then stored on the current EDS collection.
 * Dependencies are processed only for descriptors the entity factory does not yet hold, and the
 * resulting entity is persisted, set as latest and marked complete. _helper must be injected
 * before doWork runs.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.ContentVisibilityResponse;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EdgeAuthToken;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper;

/**
 * Update the collection.
 */
public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation
{
    /**
     * Filled by the inject adapter, not by the constructor.
     */
    @Inject CollectionDependencyHelper _helper;
    private UnversionedReference<FilteredCollection> _collection;
    /**
     * Only passed on to updateDependencies.
     */
    private boolean _isTopLevelCollection;
    /**
     * When true, visibility is queried again even if every freshness condition holds.
     */
    private boolean _forceVisibilityCheck;

    public CollectionUpdateCheckOperation(final UnversionedReference<FilteredCollection> collection, final boolean isTopLevelCollection, final boolean forceVisibilityCheck)
    {
        super(collection);
        this._collection = collection;
        this._isTopLevelCollection = isTopLevelCollection;
        this._forceVisibilityCheck = forceVisibilityCheck;
    }

    @Override
    protected void doWork() throws Throwable
    {
        FilteredCollection currentCollection = this._collection.getCurrent();
        // For a search collection nothing is fetched, persisted or marked complete.
        if (!currentCollection.isSearch())
        {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(currentCollection));
            CollectionDescriptor desc = (CollectionDescriptor)this.getLatestVersion();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(currentCollection));

            // A missing descriptor fails the operation before anything is written.
            if (desc == null)
            {
                throw new Throwable("Get latest version did not produce a new descriptor.");
            }

            // Visibility is reused only when all four conditions hold: the latest EDS collection
            // isSame as desc, the expiry is still in the future, and neither auto-update flag is
            // set. For example, an expiry 1000 ms before now forces a refresh.
            if (this._forceVisibilityCheck || !(this._collection.getLatest().getEdsCollection().isSame(desc) &&
                    this._collection.getVisibilityExpireTimestamp() > System.currentTimeMillis() &&
                    !this._collection.shouldForceAutoUpdate() &&
                    !this._collection.shouldTryAutoUpdate()))
            {
                desc.contentVisibilityResponse = this._helper.checkRestrictedContentVisibility(desc);

                // A null response leaves the expiry untouched and keeps the descriptor's response
                // null, which makes processDependencies pass true as its last argument.
                if (desc.contentVisibilityResponse != null)
                {
                    // The expiry is timestamp plus duration, e.g. 5000 + 60000 = 65000, compared
                    // against System.currentTimeMillis() on the next run.
                    this._collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
                }
            }
            else
            {
                FilteredCollectionData previousData = this._collection.getLatest().getFilteredCollectionData();
                // Without previous data the response stays null.
                if (previousData != null)
                {
                    // The carried-over response holds only the map and hash; the stored expiry is
                    // not extended.
                    desc.contentVisibilityResponse = new ContentVisibilityResponse();
                    desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                    desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
                }
            }

            // The token goes onto the current entity's EDS collection and is persisted before the
            // new entity is created.
            Collection edsCollection = currentCollection.getEdsCollection();
            edsCollection.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp, desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
            edsCollection.backgroundPersist();

            // A repeat run whose descriptor already has a filtered collection skips dependency
            // processing.
            if (!this._entityFactory.hasFilteredCollection(desc))
            {
                this.processDependencies(desc);
            }

            FilteredCollection latestEntity = this._entityFactory.getOrCreateFilteredCollection(desc);
            latestEntity.persist();

            // The latest entity is set and the update marked complete before persisting, so one
            // persist records both.
            this._collection.setLatest(latestEntity);
            this._collection.setUpdateCompleted();
            this._collection.persist();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(currentCollection));
        }
    }

    @Override
    protected void processDependencies(final EntityDescriptor newDesc) throws Throwable
    {
        CollectionDescriptor cd = (CollectionDescriptor)newDesc;
        // The last argument is true when no visibility map is available, whether the response or
        // its map is null.
        this._helper.updateDependencies(
                (CollectionDescriptor)newDesc,
                this._collection.getCurrent(),
                this._isTopLevelCollection,
                cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

    @Override
    public String getThreadDescription()
    {
        return this._collection.toString();
    }
}
