/*
 * Sets a filtered collection's pin state to PINNED and persists it, logging the change. When the
 * collection is already PINNED, nothing is written or persisted.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

/**
 * Sets the pinned state to PINNED
 *
 */
public class SetPinnedOperation extends Operation<OperationProgress> {
	private final FilteredCollection _collection;
	private final String _collectionId;

	public SetPinnedOperation(final FilteredCollection collection) {
		super(true);

		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {
		// Any other state, whether NONE, PINNED_WITH_ERROR or in progress, is replaced; there is
		// no check that a pin was actually running.
		if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {

			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", FilteredCollection.PinState.PINNED, _collectionId);
			_collection.setPinState(_key, this, FilteredCollection.PinState.PINNED);

			// Persist object states;
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

}
