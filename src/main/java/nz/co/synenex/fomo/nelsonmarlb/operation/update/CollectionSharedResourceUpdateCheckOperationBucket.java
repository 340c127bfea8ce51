/*
 * Presents the same per-shared-resource update checks as items of an OperationBucket. getItems
 * looks up the collection's shared resource references and wraps each one in an anonymous
 * OperationBucketItem. needsToPerformOperation reads the reference's flag at call time rather than
 * when the list is built. submitOperation requests a SHARED_RESOURCE_UPDATE_CHECK through the
 * operation manager inherited from OperationBucket and resumes whatever operation comes back. The
 * bucket reports no initial download progress and has empty success and failure hooks.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationTaskType;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

/**
 * The operation bucket holding the shared resource update checks for the shared resources in a collection.
 */
public class CollectionSharedResourceUpdateCheckOperationBucket extends OperationBucket
{
    private final Collection _collection;
    private final OperationFactory _operationFactory;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperationBucket(
            final Collection collection,
            final OperationFactory operationFactory,
            final SharedResourceUtils sharedResourceUtils)
    {
        this._collection = collection;
        this._operationFactory = operationFactory;
        this._sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected OperationBucketItem[] getItems()
    {
        // Rebuilt on every call; unlike the operation class, flagged references still become
        // items, and filtering is left to needsToPerformOperation.
        final Set<UnversionedReference<SharedResource>> sharedResources = this._sharedResourceUtils.getSharedResourcesInCollection(this._collection);

        final List<OperationBucketItem> items = new ArrayList<OperationBucketItem>();

        for (final UnversionedReference<SharedResource> reference : sharedResources)
        {
            items.add(new OperationBucketItem()
            {
                @Override
                public boolean needsToPerformOperation()
                {
                    // Evaluated when called, so a flag that changes after getItems ran is still
                    // honoured.
                    return !reference.shouldTryAutoUpdate();
                }

                @Override
                public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
                {
                    // The final argument is true, unlike the false passed by
                    // CollectionSharedResourceUpdateCheckOperation; the result may be null.
                    final Operation op = CollectionSharedResourceUpdateCheckOperationBucket.this._operationManager.requestOperation(
                            OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                            reference,
                            new SharedResourceUpdateCheckOperationCreator(
                                    reference,
                                    CollectionSharedResourceUpdateCheckOperationBucket.this._collection,
                                    CollectionSharedResourceUpdateCheckOperationBucket.this._operationFactory), true);

                    // Only a non-null operation is resumed; a null result is returned unchanged to
                    // the caller.
                    if (op != null)
                    {
                        op.resume();
                    }

                    return op;
                }
            });
        }

        // The array is sized to the item count, so a collection with no shared resources gives an
        // empty array.
        return items.toArray(new OperationBucketItem[items.size()]);
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress()
    {
        // no progress
        return null;
    }

    /**
     * Both outcome hooks are empty, so the result of an individual check has no effect at bucket
     * level.
     */
    @Override
    protected void onOperationSuccess()
    {
    }

    @Override
    protected void onOperationFailure()
    {
    }
}
