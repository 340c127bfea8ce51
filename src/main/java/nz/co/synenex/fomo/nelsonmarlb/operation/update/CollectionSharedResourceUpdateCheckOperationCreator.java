/*
 * Defers building a CollectionSharedResourceUpdateCheckOperation for a fixed collection until
 * create is called, and labels that work in logs by the collection's name.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationCreator;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;

/**
 * OperationCreator for the collection shared resource update check operation.
 */
public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator
{
    private final Collection _collection;
    private final OperationFactory _operationFactory;

    public CollectionSharedResourceUpdateCheckOperationCreator(
            final Collection collection,
            final OperationFactory operationFactory)
    {
        this._collection = collection;
        this._operationFactory = operationFactory;
    }

    @Override
    public Operation create()
    {
        // Every call goes back to the factory; nothing is cached in this creator.
        return this._operationFactory.createCollectionSharedResourceUpdateCheckOperation(this._collection);
    }

    @Override
    public String getStringForLogging()
    {
        // Logs by name, while the operation's thread description uses the id.
        return this._collection.getName();
    }
}
