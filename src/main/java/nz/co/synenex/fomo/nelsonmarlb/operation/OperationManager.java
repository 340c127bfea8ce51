/*
 * Registers operations and hands work to per-type task queues. The constructor builds one queue
 * for each task type, and requestOperation and cancelOperation forward to the queue for that type.
 * Registered operations are kept in a map keyed by id. Ids come from random UUIDs made ahead of
 * time on the background executor, so registering rarely waits. Blocker objects pause the
 * low-priority queues while any are held, and each queue is asked to retry failed work when the
 * network reconnects or a collection activity resumes.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingHashMap;
import nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

@Singleton
public class OperationManager {
	
	private final BackgroundExecutor _executor;
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();
	
	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	/**
	 * Holds a pending or finished future from construction on; generateOperationId takes its
	 * result and replaces it.
	 */
	private FutureTask<String> _uuidRequest = null;
	private Callable<String> _uuidCallable = new Callable<String>() {

		@Override
		public String call() throws Exception {
			return "Native-"+UUID.randomUUID();
		}
	};
	
	/**
	 * Filled for every task type in the constructor and never changed afterwards, so lookups
	 * return a queue and the retry loop can iterate without a lock.
	 */
	private final Map<OperationTaskType, OperationTaskQueue> _taskQueues = new HashMap<OperationTaskType, OperationTaskQueue>();
	
	/**
	 * A set counts each blocker once, so registering the same object twice needs only one
	 * unregister.
	 */
	private final Set<Object> _operationBlockers = new HashSet<Object>();
	
	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {

		@Override
		public void onDispatch(PropertyChange<NetworkUtils> change) {
			NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
			NetworkInfo newValue = (NetworkInfo) change.getNewValue();
			
			// Are we going from disconnected to connected state?
			if ((null == oldValue || !oldValue.isConnected()) && null != newValue && newValue.isConnected()) {
				DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");
				retryFailedOperationsIfNecessary();
			}
		}
	};
	
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		
		@Override
		public void onDispatch(Activity activity) {
			// Only resumes of a collection activity trigger a retry.
			if (activity instanceof CollectionActivity) {
				DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");
				retryFailedOperationsIfNecessary();
			}
		}
	};
		
	@Inject
	public OperationManager(final BackgroundExecutor executor, final NetworkUtils networkUtils, final ActivityLifecycleService activityLifecycleService, final TimeUtils timeUtils) {
		_executor = executor;
		// Start pre-fetching UUIDs
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);
		// Register for network changes
		networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		// Setup the task queues
		for (OperationTaskType taskType : OperationTaskType.values()) {
			_taskQueues.put(taskType, new OperationTaskQueue(taskType, executor, timeUtils));
		}
	}

	void registerOperation(Operation<?> operation) {
		_writeLock.lock();
		try {
			// An operation that already has an id keeps it. If the UUID future fails or the wait
			// is interrupted, the error is only logged, and the operation is stored under whatever
			// id it still has.
			if (null == operation.getId()) {
				try {
					operation.setId(generateOperationId());
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
			}
			_currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
		}
	}
	
	void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {
			_currentOperations.remove(operation.getId());
		} finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * Blocks until the prefetched UUID is ready. The finally block starts the next one even when
	 * get fails, so the next caller always finds a future. It is only called while
	 * registerOperation holds the write lock, which serialises the swap of the field.
	 */
	private String generateOperationId() throws InterruptedException, ExecutionException {
		String id = null;
		try {
			id = _uuidRequest.get();
		} finally {
			// Start prefetching another UUID
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
		return id;
	}
	
	public Operation requestOperation(final OperationTaskType taskType, final Object logicKey, final OperationCreator operationCreator, boolean forceExecute) {
		Operation operation = null;
		// Is this type enabled?
		if (taskType.isEnabled()) {
			OperationTaskQueue queue;
			synchronized (this) {
				queue = _taskQueues.get(taskType);
			}
			operation = queue.requestOperation(logicKey, operationCreator, forceExecute);
		}
		return operation;
	}
	
	public void cancelOperation(final OperationTaskType taskType, final Object logicKey) {
		OperationTaskQueue queue;
		synchronized (this) {			
			queue = _taskQueues.get(taskType);
		}
		// Cancels through the queue whether or not the type is enabled.
		queue.cancelOperation(logicKey);
	}

	public void registerBlockerOnLowPriorityOperations(final Object o) {
		synchronized (this) {
			// add returns false for a blocker already present, and the size check means only the
			// first blocker pauses the queues.
			if (_operationBlockers.add(o) && _operationBlockers.size() == 1) {
				DpsLog.d(DpsLogCategory.OPERATIONS, "We have an operation blocker. Preventing new low-priority operations from being started.");
				// Prevent new low-priority operations from starting
				for (OperationTaskQueue q : _taskQueues.values()) {
					if (q.getOperationTaskType().isLowPriority()) {
						q.pause();
					}
				}
			}
		}
	}
	
	public void unregisterBlockerOnLowPriorityOperations(final Object o) {
		synchronized (this) {
			// The queues resume only when the last blocker leaves; removing an unknown object
			// changes nothing.
			if (	_operationBlockers.remove(o) && 
					_operationBlockers.isEmpty()) {
				DpsLog.d(DpsLogCategory.OPERATIONS, "All operation blockers have been removed. No longer preventing low-priority operations from starting.");
				// No other blockers in effect, allow new low-priority operations to start
				for (OperationTaskQueue q : _taskQueues.values()) {
					if (q.getOperationTaskType().isLowPriority()) {
						q.resume();
					}
				}
			}
		}
	}
	
	private void retryFailedOperationsIfNecessary() {
		for (OperationTaskQueue q : _taskQueues.values()) {
			q.retryFailedOperationsIfNecessary();
		}
	}
}
