package nz.co.synenex.fomo.nelsonmarlb.operation.collection;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

/**
 * Operation that updates an existing shell Collection in place with the given collection descriptor.
 */
public class CollectionShellInPlaceUpdateOperation extends Operation<OperationProgress>
{
    /**
     * The descriptor is applied only while both sides are shells. Otherwise doWork() changes
     * nothing.
     */
    private final Collection _collection;
    private final CollectionDescriptor _descriptor;

    public CollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor descriptor)
    {
        super(true); // State changing operation
        _collection = collection;
        _descriptor = descriptor;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Only update when both the descriptor and the collection are still shells.
        if (_descriptor.isShell && _collection.isShell())
        {
            // The operation's inherited _key is passed to the update.
            _collection.updateWith(_key, null, _descriptor, false);
        }
    }
}
