/*
 * Clears the pin state of one filtered collection and saves it. The work step logs the collection
 * id, sets the pin state to NONE and then persists the collection; the id captured at construction
 * also serves as the thread description.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;
	
	public ClearPinFlagsOperation(FilteredCollection collection)
	{
		super(true);
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
		_collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
		// Persisting after the state change stores the cleared pin state, not just the in-memory
		// value.
		_collection.persist();
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
