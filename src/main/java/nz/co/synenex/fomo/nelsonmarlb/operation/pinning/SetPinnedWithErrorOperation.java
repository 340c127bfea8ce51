/*
 * Sets a filtered collection's pin state to PINNED_WITH_ERROR and persists it, logging the change.
 * If that state is already set, nothing is written.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

/**
 * Sets the pinned state to PINNED_WITH_ERROR
 *
 */
public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {
	private final FilteredCollection _collection;
	private final String _collectionId;

	public SetPinnedWithErrorOperation(final FilteredCollection collection) {
		super(true);

		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {
		// Only the target state is guarded against, so a PINNED or NONE collection is overwritten
		// with PINNED_WITH_ERROR too.
		if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {

			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", FilteredCollection.PinState.PINNED_WITH_ERROR, _collectionId);
			_collection.setPinState(_key, this, FilteredCollection.PinState.PINNED_WITH_ERROR);

			// Persist object states;
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

}
