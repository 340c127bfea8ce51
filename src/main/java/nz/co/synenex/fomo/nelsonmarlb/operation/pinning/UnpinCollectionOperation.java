package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

/**
 * Clears the pin state on the collection and releases the purge blockers the collection
 * holds on its purgeable child elements and on itself.
 *
 * While this runs, the Operation object is registered as a purge operation blocker.
 *
 */
public class UnpinCollectionOperation extends Operation<OperationProgress> {
	/**
	 * Steps run in order: clear and persist the pin state, release the element blockers, release
	 * the collection's own blocker, then dismiss the download notification.
	 */
	@Inject
	PinUtils _pinUtils;

	@Inject
	PurgeManager _purgeManager;

	private final FilteredCollection _collection;
	private final String _collectionId;

	public UnpinCollectionOperation(final FilteredCollection collection) {
		super(true);

		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
		// The state is persisted as NONE before any blocker is released.
		_collection.setPinState(_key, this, FilteredCollection.PinState.NONE);

		// Persist object states;
		_collection.persist();

		// This operation stays registered as a purge operation blocker while the blockers below
		// are released.
		_purgeManager.addPurgeOperationBlocker(this);

		// Release the purge blockers this collection holds on its purgeable elements
		final List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		for (ISignalingPagedChunk chunk : chunks) {
			final List<CollectionElement> collectionElements = chunk.getElements();

			for (final CollectionElement collectionElement: collectionElements) {
				final ContentElement contentElement = collectionElement.getContentElement();

				// Only content elements that implement Purgeable hold a blocker from this
				// collection. Other elements are skipped.
				if (contentElement instanceof Purgeable) {
					_purgeManager.unregisterPurgeBlocker((Purgeable) contentElement, _collection, true, false);
				}
			}
		}

		// The collection's own blocker is released only after those on its elements.
		_purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);

		_purgeManager.removePurgeOperationBlocker(this);

		_pinUtils.dismissSwipeableDownloadNotification(_collection);
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

}
