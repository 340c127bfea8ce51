/*
 * Fans out a collection-level check into separate shared resource update check requests, one per
 * shared resource that is not already flagged. doWork asks SharedResourceUtils for the
 * collection's shared resource references and logs how many there are. References whose
 * shouldTryAutoUpdate is false are handed to the inherited operation manager as
 * SHARED_RESOURCE_UPDATE_CHECK requests. This operation checks nothing itself; each request
 * carries a SharedResourceUpdateCheckOperationCreator built from the reference, the collection and
 * the factory.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationTaskType;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

/**
 * An operation which checks for shared resource updates for a given collection, requesting a shared resource update check
 * for each of the collection's shared resources that doesn't already need an update.
 */
public class CollectionSharedResourceUpdateCheckOperation extends Operation
{
    /**
     * Collection whose shared resources are scanned; it is also passed to every creator and its id
     * labels the thread.
     */
    private final Collection _collection;
    private final OperationFactory _operationFactory;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperation(
            final Collection collection,
            final OperationFactory operationFactory,
            final SharedResourceUtils sharedResourceUtils)
    {
        super(false);
        this._collection = collection;
        this._operationFactory = operationFactory;
        this._sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The set is looked up afresh on every run; an empty set logs a count of 0 and requests
        // nothing.
        final Set<UnversionedReference<SharedResource>> sharedResources = this._sharedResourceUtils.getSharedResourcesInCollection(this._collection);

        DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                "Checking for shared resource updates. Found %d shared resources in collection %s",
                sharedResources.size(),
                this._collection.getId());

        for (final UnversionedReference<SharedResource> reference : sharedResources)
        {
            // A collection with three references, one of them flagged, therefore yields two check
            // requests.
            if (reference.shouldTryAutoUpdate())
            {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                        "Shared resource needs update. Skipping update check. %s",
                        reference.getEntityId());

                continue;
            }

            // Each request gets its own creator carrying this reference, so every check is tied to
            // exactly one resource; the last argument is false here, where the bucket passes true.
            this._operationManager.requestOperation(
                    OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                    reference,
                    new SharedResourceUpdateCheckOperationCreator(
                            reference,
                            this._collection,
                            this._operationFactory), false);
        }
    }

    @Override
    public String getThreadDescription()
    {
        // Uses the collection id, whereas the creator for this operation logs the collection name.
        return this._collection.getId();
    }

}
