/*
 * Moves a filtered collection to PIN_IN_PROGRESS, or to PIN_IN_PROGRESS_SILENT when built with the
 * silent flag, then persists the collection. A collection that is already PINNED is left alone, so
 * running this after a pin has finished does not reopen it.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

/**
 * Sets the pinned state to PIN_IN_PROGRESS, or PIN_IN_PROGRESS_SILENT when silent
 *
 */
public class SetPinInProgressOperation extends Operation<OperationProgress> {
	private final FilteredCollection _collection;
	private final String _collectionId;
	private final boolean _isSilent;

	public SetPinInProgressOperation(final FilteredCollection collection, final boolean isSilent) {
		super(true);

		_collection = collection;
		_collectionId = collection.getId();
		_isSilent = isSilent;
	}

	@Override
	protected void doWork() throws Throwable {
		// Every other state, including PINNED_WITH_ERROR and either in-progress state, is
		// overwritten.
		if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
			FilteredCollection.PinState state;

			// The flag is fixed at construction, so one instance always writes the same state.
			if (_isSilent) {
				state = FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT;
			} else {
				state = FilteredCollection.PinState.PIN_IN_PROGRESS;
			}

			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", state, _collectionId);
			_collection.setPinState(_key, this, state);

			// Persist object states;
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

}
