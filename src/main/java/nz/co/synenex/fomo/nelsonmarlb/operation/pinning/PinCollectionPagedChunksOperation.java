/*
 * Loads the collection's leading paged chunk one page at a time until the chunk reports complete,
 * waiting for each load before the next. The chunk is fetched from the collection again after
 * every page, and the operation can be cancelled or paused between pages.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadMoreElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {
	private final Collection _collection;
	private final String _collectionId;

	/**
	 * Constructs an operation that fetches every page of the collection's leading chunk.
	 */
	public PinCollectionPagedChunksOperation(Collection collection) {
		super(false);
		_isCancelable = true;
		_isPausable = true;

		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {
		ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();
		// An already complete chunk fetches nothing and only the final log line runs.
		while (!leadingChunk.isComplete()) {
			// Checked at the start of each pass, so a pause or cancel takes effect between pages,
			// never during a page load.
			checkForInterruption();
			DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s", leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);

			CollectionLoadMoreElementsOperation op = _collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
			op.waitForCompletion();
			if (op.getState() == OperationState.FAILED) {
				Throwable throwable = op.getThrowable();
				if (throwable != null) {
					// Rethrows the load's own throwable so its exact type reaches whoever inspects
					// this operation's failure.
					throw throwable;
				} else {
					throw new Exception("Failed to fetch the next page of collection " + _collectionId);
				}
			}

			// Read again rather than reused, so a chunk object replaced by the load is the one
			// tested next.
			leadingChunk = _collection.getLeadingChunk();
		}

		DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s", leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

}
