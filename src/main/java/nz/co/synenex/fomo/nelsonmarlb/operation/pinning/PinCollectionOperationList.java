/*
 * Pins one filtered collection by giving OperationList an ordered list of steps. First it clears
 * the pin flags on other pinned versions of the same entity. It then marks the collection in
 * progress, fetches every page of its leading chunk, downloads its elements and marks it pinned,
 * and finally unpins those other versions. The steps test the collection's live pin state, so
 * running the list again skips the finished stages. A DistributionException that PinUtils judges
 * not recoverable, raised by either download step, moves the collection to PINNED_WITH_ERROR. The
 * injected fields are set after construction, so getItems needs injection to have happened first.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;

public class PinCollectionOperationList extends OperationList {
	@Inject
	DatabaseUtils _databaseUtils;

	@Inject
	PinUtils _pinUtils;

	@Inject
	PinManager _pinManager;

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Used only by the element download step, where the factory receives it together with the
	 * collection.
	 */
	private final CollectionElement _collectionElement;
	private final FilteredCollection _collection;
	/**
	 * Picks PIN_IN_PROGRESS_SILENT instead of PIN_IN_PROGRESS when the first state step runs.
	 */
	private final boolean _isSilent;
	/**
	 * Null until priorPinnedVersions first runs, then reused, so the clear and unpin step builders
	 * walk the same list.
	 */
	private List<FilteredCollection> _priorPinnedVersions;

	public PinCollectionOperationList(final CollectionElement collectionElement, final FilteredCollection collection, final boolean isSilent) {

		_collectionElement = collectionElement;
		_collection = collection;
		_isSilent = isSilent;

	}

	public Collection getCollection() {
		return _collection;
	}

	/**
	 * Queries DatabaseUtils with the entity id and this collection's id, then drops every version
	 * whose pin state is NONE, keeping only versions that carry some pin flag. The query runs once
	 * per instance and later calls return the cached list; it reads _databaseUtils, so it must run
	 * after injection.
	 */
	private List<FilteredCollection> priorPinnedVersions() {
		if (_priorPinnedVersions == null) {
			_priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(), _collection.getId());

			final Iterator<FilteredCollection> iterator = _priorPinnedVersions.iterator();
			while (iterator.hasNext()) {
				FilteredCollection collection = iterator.next();

				if (collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
					// Removing through the iterator filters the list in place without the
					// ConcurrentModificationException a for-each removal would throw.
					iterator.remove();
				}
			}
		}

		return _priorPinnedVersions;
	}

	/**
	 * Makes one step per prior pinned version. Each step always reports work to do and resumes
	 * that version's clear-pin-flags operation, and its onFailure does nothing.
	 */
	private List<OperationListItem> clearPinFlagsOnPriorVersions() {
		final List<OperationListItem> ops = new ArrayList<>();

		for (final FilteredCollection priorVersion : priorPinnedVersions()) {
			ops.add(new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					return true;
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Exception {
					final Operation op = priorVersion.getOrCreateClearPinFlagsOperation();
					op.resume();

					return op;
				}

				@Override
				public void onFailure(Operation op) throws Exception {
					// Ignored.
				}
			});
		}

		return ops;
	}

	/**
	 * Makes one unpin step per cached prior version. Unlike the clear steps, each one checks that
	 * version's pin state again when asked and skips a version that is already NONE.
	 */
	private List<OperationListItem> unpinPriorVersions() {
		final List<OperationListItem> ops = new ArrayList<>();

		for (final FilteredCollection priorVersion : priorPinnedVersions()) {
			ops.add(new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					return !(priorVersion.isPinStateSet(FilteredCollection.PinState.NONE));
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Exception {
					return _pinManager.unpinCollection(priorVersion);
				}

				@Override
				public void onFailure(Operation op) throws Exception {
					// Ignored.
				}
			});
		}

		return ops;
	}

	@Override
	protected OperationListItem[] getItems() {

		// Runs only from NONE or PINNED_WITH_ERROR, so a retry after an error starts the pin
		// again, while a collection that is already in progress skips straight to the downloads.
		OperationListItem setPinInProgress = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				return _collection.isPinStateSet(FilteredCollection.PinState.NONE) || _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _collection.getOrCreateSetPinInProgressOperation(_isSilent);
				op.resume();

				return op;
			}

		};

		// This step, the element download and setPinned share the same in-progress condition.
		// Trace from NONE: setPinInProgress moves the collection to PIN_IN_PROGRESS, the three
		// steps then pass, and setPinned leaves PINNED, so a later rerun skips all four.
		OperationListItem downloadCollectionPagedChunks = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _collection.getOrCreatePinPagedChunksOperation();
				op.resume();

				return op;
			}

			@Override
			public void onFailure(Operation op) throws Exception {
				PinCollectionOperationList.this.onFailure(op);
			}
		};

		OperationListItem downloadCollectionElements = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				// Unlike the other steps, a new bucket comes from the factory on each submit and
				// is started rather than resumed.
				Operation op = _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
				op.start();

				return op;
			}

			@Override
			public void onFailure(Operation op) throws Exception {
				PinCollectionOperationList.this.onFailure(op);
			}
		};

		OperationListItem setPinned = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _collection.getOrCreateSetPinnedOperation();
				op.resume();

				return op;
			}
		};

		// The clear steps come back in a new ArrayList, so the remaining steps are appended to it
		// and the clear steps stay first.
		List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();

		operationListItems.add(setPinInProgress);
		operationListItems.add(downloadCollectionPagedChunks);
		operationListItems.add(downloadCollectionElements);
		operationListItems.add(setPinned);
		operationListItems.addAll(unpinPriorVersions());

		// For example, two prior pinned versions give 2 clear steps, 4 own steps and 2 unpin
		// steps, 8 items in all.
		return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
	}

	/**
	 * Only a DistributionException that PinUtils deems not recoverable changes state. Any other
	 * throwable, or none, leaves the collection in progress, so a later run resumes downloading.
	 * The error-state operation is started and awaited on this thread before returning.
	 */
	private void onFailure(final Operation op) throws Exception {
		final Throwable throwable = op.getThrowable();

		if (throwable instanceof DistributionException && !_pinUtils.isRecoverableException((DistributionException) throwable)) {
			final Operation operation = _collection.getOrCreateSetPinnedWithErrorOperation();
			operation.start();
			operation.waitForCompletion();
		}
	}

	@Override
	public String getThreadDescription() {
		// Labels the list's thread with the collection's display name, whereas the single
		// operations use the collection id.
		return _collection.getName();
	}
}
