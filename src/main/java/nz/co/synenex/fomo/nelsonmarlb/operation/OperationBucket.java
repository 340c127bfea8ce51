package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

/**
 * Runs its child operations side by side: every item that needs work is submitted at once, then
 * the bucket waits for all of them. It fails if any child fails, with the first child's throwable.
 * Pause, resume and cancel go to every child.
 */
public abstract class OperationBucket extends Operation<OperationProgress> {

	/**
	 * Children submitted so far; every access synchronizes on this bucket.
	 */
	private final List<Operation<OperationProgress>> _currentOperations = new ArrayList<Operation<OperationProgress>>();

	/**
	 * Weakly keyed like OperationList's; every access synchronizes on this map.
	 */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

	/**
	 * Volatile because children report progress on their own threads.
	 */
	private volatile FileListDownloadProgress _initialProgress = null;

	/**
	 * The items of the running bucket, kept until its children end: signals hold their handlers
	 * weakly, and an item's handlers on its child's signals must outlive the wait.
	 */
	private OperationBucketItem[] _items = null;

	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			OperationState state = operation.getState();
			synchronized (_listeners) {
				for (final OperationChildItemListener listener : _listeners.values()) {
					listener.onOperationChildItemStateChange(operation, state);
				}
			}
		}
	};

	/**
	 * Given to every item. With an initial download progress the bytes of each file are added to
	 * it; without one the bucket shows the progress of the child that reported.
	 */
	private final FileListDownloadOperation.DownloadTaskProgressListener _downloadProgressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {

		@Override
		public void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long progress) {
			final FileListDownloadProgress initialProgress = _initialProgress;
			if (null != initialProgress) {
				// Several children can report at once, each on its own thread.
				synchronized (initialProgress) {
					initialProgress.setBytesDownloaded(file, progress);
				}
				updateProgress(initialProgress);
			} else {
				updateProgress(operation.getProgress());
			}
		}
	};

	public OperationBucket() {
		super(false);
		_isPausable = true;
		_isCancelable = true;
	}

	public abstract class OperationBucketItem {

		public abstract boolean needsToPerformOperation();

		/**
		 * Returns the child, already started, or null when there turned out to be nothing to run.
		 */
		public abstract Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
	}

	protected abstract OperationBucketItem[] getItems();

	/**
	 * Null when the bucket has no byte total of its own.
	 */
	protected abstract FileListDownloadProgress getInitialDownloadProgress();

	protected abstract void onOperationSuccess();

	protected abstract void onOperationFailure();

	/**
	 * The new listener also hears the current children's states at once.
	 */
	public void addOperationChildItemListener(final Object key, final OperationChildItemListener listener) {
		synchronized (_listeners) {
			_listeners.put(key, listener);
		}
		for (final Operation<OperationProgress> operation : getCurrentOperations()) {
			listener.onOperationChildItemStateChange(operation, operation.getState());
		}
	}

	public void removeOperationChildItemListener(final Object key) {
		synchronized (_listeners) {
			_listeners.remove(key);
		}
	}

	private synchronized List<Operation<OperationProgress>> getCurrentOperations() {
		return new ArrayList<Operation<OperationProgress>>(_currentOperations);
	}

	@Override
	public boolean cancel() {
		// The bucket's own state changes first. A child submitted at the same moment is then
		// either in the copied list or cancelled by doWork.
		if (super.cancel()) {
			for (final Operation<OperationProgress> operation : getCurrentOperations()) {
				operation.cancel();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean pause() {
		if (super.pause()) {
			for (final Operation<OperationProgress> operation : getCurrentOperations()) {
				operation.pause();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean resume() {
		if (super.resume()) {
			for (final Operation<OperationProgress> operation : getCurrentOperations()) {
				operation.resume();
			}
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doWork() throws Throwable {
		// Read once per run. The listener sees null until this is set.
		_initialProgress = getInitialDownloadProgress();
		if (null != _initialProgress) {
			updateProgress(_initialProgress);
		}

		Throwable failure = null;
		boolean hasFailed = false;
		try {
			_items = getItems();
			for (final OperationBucketItem item : _items) {
				if (item != null && item.needsToPerformOperation()) {
					checkForInterruption();
					final Operation<OperationProgress> operation = item.submitOperation(_downloadProgressListener);
					if (null == operation) {
						continue;
					}
					// As in OperationList: a cancel either sees the new child or is caught here.
					synchronized (this) {
						try {
							checkForInterruption();
						} catch (CancellationException e) {
							operation.cancel();
							throw e;
						}
						_currentOperations.add(operation);
					}
					operation.getStateChangeSignal().add(_stateChangeHandler);
					// The child may have changed state before the handler was added, so its
					// current state is reported once.
					_stateChangeHandler.onDispatch(operation);
				}
			}

			// Waits for every child even after one fails. The reported failure is the first failed
			// child in submission order, not the first to fail.
			for (final Operation<OperationProgress> operation : getCurrentOperations()) {
				operation.waitForCompletion();
				operation.getStateChangeSignal().remove(_stateChangeHandler);
				// A cancelled child does not fail the bucket.
				if (operation.getState() == OperationState.FAILED) {
					DpsLog.w(DpsLogCategory.OPERATIONS, "Bucket item failed %s", operation);
					if (!hasFailed) {
						failure = operation.getThrowable();
						hasFailed = true;
					}
				}
			}
		} catch (Throwable t) {
			// Also reached on a cancel of the bucket. The rethrown CancellationException then does
			// not mark it FAILED in run.
			onOperationFailure();
			throw t;
		}

		if (hasFailed) {
			setState(OperationState.FAILED, failure);
			onOperationFailure();
		} else if (getState() != OperationState.CANCELLED) {
			onOperationSuccess();
		}
	}
}
