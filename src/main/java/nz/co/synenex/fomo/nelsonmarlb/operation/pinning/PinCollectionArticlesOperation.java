/*
 * Pins a collection's articles by requesting a download for each article in every chunk, blocking
 * each article's purge, and then waiting until every requested download has finished. Download
 * operations are mapped to their articles; a removal handler on each download logs state changes,
 * drops finished operations and counts down a latch sized to the map, which the work thread
 * awaits. The first recoverable distribution failure purges the rest of the queue, and any failure
 * marks this operation failed.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionScrollPositionManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.CollectionDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils;

public class PinCollectionArticlesOperation extends Operation<OperationProgress>
{
	@Inject PurgeManager _purgeManager;
	@Inject ExceptionUtils _exceptionUtils;
	@Inject PinUtils _pinUtils;
	
	private final FilteredCollection _collection;
	private final String _collectionId;
	/**
	 * Concurrent because the removal handler deletes entries while doWork may still be iterating
	 * the key set; an operation returned for two articles keeps one entry, so the latch counts
	 * distinct operations.
	 */
	private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<Operation, Article>();
	private volatile CountDownLatch _latch = null;
	private PinOperationProgress _pinProgress = null;
	private final CollectionDownloadManager _downloadManager;
	private AtomicBoolean _aborted = new AtomicBoolean(false);
	
	public PinCollectionArticlesOperation(CollectionElement element, FilteredCollection collection, SignalFactory signalFactory)
	{
		super(false);
		_isCancelable = true;
		_isPausable = true;
		_collection = collection;
		_collectionId = _collection.getId();
		CollectionScrollPositionManager scrollManager = (element == null) ? null : new CollectionScrollPositionManager(element, collection, CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false);
		_downloadManager = new CollectionDownloadManager(_collection, false, scrollManager, signalFactory);
	}

	@Override
	protected void doWork() throws Throwable
	{
		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		// The chunks block downloading while requests are queued; the block is lifted only after
		// every handler has been attached.
		_downloadManager.addDownloadBlocker(chunks, false);
		for (ISignalingPagedChunk chunk : chunks)
		{
			List<CollectionElement> elements = chunk.getElementsClone();
			// Index among viewable elements of this chunk: starting at -1 makes the first viewable
			// element 0, and a non-viewable element reuses the last viewable index, so viewable,
			// hidden, viewable gives 0, 0, 1.
			int viewableIndex = -1;
			for (CollectionElement element : elements)
			{
				checkForInterruption();
				if (element.isViewable())
				{
					viewableIndex++;
				}
				ContentElement content = element.getContentElement();
				if (content instanceof Article)
				{
					Article article = (Article)content;
					_purgeManager.registerPurgeBlocker(article, _collection, true);
					Operation downloadOperation = _downloadManager.requestArticleDownload(_collection, element,
							article, viewableIndex, true);
					_pendingDownloadOperations.put(downloadOperation, article);
				}
			}
		}
		
		checkForInterruption();
		
		// Sized to the distinct pending operations; with no articles the count is zero and the
		// final await returns at once.
		_latch = new CountDownLatch(_pendingDownloadOperations.size());
		_pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
		updateProgress(_pinProgress);
		
		for (Operation downloadOperation : _pendingDownloadOperations.keySet())
		{
			downloadOperation.getRemovedSignal().add(_downloadOperationRemovedHandler);
			// Dispatching once by hand counts downloads that had already finished before the
			// handler was attached.
			_downloadOperationRemovedHandler.onDispatch(downloadOperation);
		}
		
		_downloadManager.removeDownloadBlocker(chunks);
		
		// Blocks until every pending download has been counted down by the handler.
		_latch.await();
	}
	
	@Override
	public boolean cancel()
	{
		if (super.cancel())
		{
			// The collection's queued downloads are purged only when the base cancel succeeded.
			_downloadManager.purgeAndDestroy();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean pause()
	{
		if (super.pause())
		{
			// This operation itself is the blocker, so resume removes exactly the one added here.
			_downloadManager.addDownloadBlocker(this, false);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean resume()
	{
		if (super.resume())
		{
			_downloadManager.removeDownloadBlocker(this);
			return true;
		}
		return false;
	}
	
	/**
	 * Runs both from removed signals and from the manual call in doWork, so one operation can be
	 * seen more than once.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> operation)
		{
			OperationState downloadOperationState = operation.getState();
			switch (downloadOperationState)
			{
				case FAILED :
					Throwable t = operation.getThrowable();
					if (t instanceof IOException)
					{
						t = _exceptionUtils.convertIOException((IOException)t);
					}
					
					// Locking on the flag makes the purge decision and the failed-state check one
					// step across concurrent dispatches.
					synchronized (_aborted)
					{
						// On the first recoverable exception, purge anything that is queued to be downloaded on this collection
						if (t instanceof DistributionException && _pinUtils.isRecoverableException((DistributionException)t))
						{
							// getAndSet lets only the first recoverable failure purge the queue;
							// later ones only reach the state check.
							if (!_aborted.getAndSet(true))
							{
								_downloadManager.purgeAndDestroy();
							}
						}

						// Expose the failure unless this Operation has already failed
						if (getState() != OperationState.FAILED)
						{
							setState(OperationState.FAILED, t);
						}
					}
					// Failures are logged like the other known states
					
				case CANCELLED :
				case COMPLETED :
				case ACTIVE :
				case PAUSED :
					// A failure falls through to here as well; a missing entry ends the dispatch
					// before any logging or counting.
					Article article = _pendingDownloadOperations.get(operation);
					if (article == null)
					{
						// Already handled and removed by an earlier dispatch for this operation.
						return;
					}
					DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s", downloadOperationState, article.getId());
					break;
					
				// Unlisted states skip logging but still reach the completion check.
				default :
					break;
			}
			
			// Because remove returns the article only once, each operation counts the latch down
			// at most once.
			if (operation.isDone() && _pendingDownloadOperations.remove(operation) != null)
			{
				
				_latch.countDown();
				
				if (operation.getState() == OperationState.COMPLETED)
				{
					// Progress is max minus the remaining count, e.g. 5 pending with 3 still
					// unfinished gives 2.
					_pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
					updateProgress(_pinProgress);
				}
			}
		}
	};

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
