/*
 * Loads a collection's elements at a given LoadAtTarget synchronously inside doWork, then persists
 * the collection.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.collection;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAtTarget;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void>
{
    private final Collection _collection;
    private final LoadAtTarget _loadAtTarget;

    public CollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget)
    {
        super(true);
        _collection = collection;
        _loadAtTarget = loadAtTarget;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The load has to finish before persist runs, otherwise the saved state would lack the
        // newly loaded elements.
        _collection.loadAtSync(_loadAtTarget);
        _collection.persist();
    }
}
