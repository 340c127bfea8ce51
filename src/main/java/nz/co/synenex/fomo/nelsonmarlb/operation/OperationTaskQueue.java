/*
 * Keeps the bookkeeping for one OperationTaskType: a map of pending items by key, an inactive list
 * the scheduler draws from through add and poll, and, when the type has a throttle duration, a
 * priority queue and a key map that block new requests for a key until its last start is old
 * enough. requestOperation holds the lock while it decides to reuse, refuse or create an item.
 * Outside the lock it then either builds the Operation at once or hands the item to the
 * TaskScheduler. Each item's removal handler frees the key when its Operation is removed, and
 * failed items of retrying types are parked until retryFailedOperationsIfNecessary requests them
 * again.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.TaskQueue;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.TaskScheduler;

/**
 * OperationTaskQueue is an implementation of TaskQueue that implements functionality required by {@see OperationTaskQueueItem}. This will allow
 * queueing of {@see Operation}s in a thread pool. {@see TaskScheduler} is used to handle the thread pool queue.
 */
class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem> {
    /**
     * Keys of items that were requested and whose Operation has not yet reported removal; a key
     * here makes requestOperation reuse or refuse rather than create.
     */
    private final Map<Object, OperationTaskQueueItem> _pendingOperations = new HashMap<>();
    /**
     * FIFO of items waiting to run; add appends and poll takes from the front, both under this
     * queue's lock.
     */
    private final LinkedList<OperationTaskQueueItem> _inactiveOperationQueue = new LinkedList<>();
    /**
     * Ordered by OperationTaskQueueItem.compareTo: the earliest start time is at the head and
     * unstarted items (startTimeNs -1) sort last, which lets cleanupThrottleQueue stop at the
     * first item still inside its window.
     */
    private final PriorityQueue<OperationTaskQueueItem> _throttledQueue = new PriorityQueue<>();
    /**
     * Mirrors _throttledQueue by key for the lookup in isOperationBeingThrottled; every change to
     * one is made to the other.
     */
    private final Map<Object, OperationTaskQueueItem> _throttledObjects = new HashMap<>();
    private final OperationTaskType _taskType;
    private final boolean _isThrottlingEnabled;
    private final TaskScheduler<OperationTaskQueueItem> _scheduler;
    private final TimeUtils _timeUtils;
    /**
     * Null unless the type retries non-terminal failures; each use is guarded by that same flag.
     */
    private final LinkedList<OperationTaskQueueItem> _failedRetryOperationQueue;

    @Override
    public synchronized boolean add(OperationTaskQueueItem item) {
        return _inactiveOperationQueue.add(item);
    }

    @Override
    public synchronized OperationTaskQueueItem poll() {
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }

    OperationTaskQueue(final OperationTaskType taskType, BackgroundExecutor executor, final TimeUtils timeUtils) {
        _taskType = taskType;
        // A duration of 0, as for DYNAMIC_BANNER_DOWNLOAD, turns throttling off, so the throttle
        // queue and map are never filled.
        _isThrottlingEnabled = taskType.getThrottleDurationNs() > 0;
        // The scheduler is given this object as its TaskQueue, which is why add and poll are
        // implemented above.
        _scheduler = new TaskScheduler<>(executor, this, 1);
        _timeUtils = timeUtils;
        _failedRetryOperationQueue = taskType.isRetryNonTerminalFailuresEnabled() ? new LinkedList<OperationTaskQueueItem>() : null;
    }

    /**
     * Pause the queue preventing further work from being dispatched. Pending operations will still be added to the queue and be processed when
     * the queue is resumed.
     */
    public void pause() {
        _scheduler.pause();
    }

    /**
     * Resume the queue dispatching any pending work.
     * @see #pause()
     */
    public void resume() {
        _scheduler.resume();
    }

    /**
     * Method to enqueue an Operation of the same type. Operations are uniquely defined by the key parameter. If an operation exists that has
     * the same key when this method is called, then a new operation will not be created instead the existing one will be immediately returned
     * if createOperationImmediately is true. If throttling is enabled for the queue and an operation is being throttled with the same key, a new
     * operation will not be created.
     */
    public Operation requestOperation(final Object key, final OperationCreator creator, final boolean createOperationImmediately) {
        DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"", createOperationImmediately, _taskType, creator.getStringForLogging());
        OperationTaskQueueItem queueItem;
        Operation operation = null;
        // One lock covers the reuse, throttle and create decisions, so two callers with the same
        // key cannot both create an item.
        synchronized (this) {
            if (_pendingOperations.containsKey(key)) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is pending. Not creating a new one. %s:\"%s\"", _taskType, creator.getStringForLogging());
                // A non-immediate request for a pending key gets null and schedules nothing.
                queueItem = createOperationImmediately ? _pendingOperations.get(key) : null;
                // Taking an unstarted item off the inactive list keeps poll from handing it out
                // after the caller builds it here; getOperation returns the same Operation once it
                // has been created.
                if (queueItem != null && _inactiveOperationQueue.remove(queueItem)) {
                    DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item has not been started. Removing item from inactive queue before we return an immediate operation. %s:\"%s\"",
                            _taskType, creator.getStringForLogging());
                }
                return queueItem == null ? null : queueItem.getOperation();
            } else if (isOperationBeingThrottled(key)) {
                // Example: with CARD_PREFETCH's 70 s window and a start 25 s ago, 70e9 - 25e9 =
                // 45e9 ns, which the division turns into 45 s; integer division drops any
                // fraction.
                long remainingSeconds = _taskType.getThrottleDurationNs() - (_timeUtils.getElapsedRealtimeNanos() - _throttledObjects.get(key).startTimeNs);
                if (remainingSeconds == 0) {
                    remainingSeconds = 0;
                } else {
                    remainingSeconds/=1000000000;  // Convert to seconds
                }

                DpsLog.v(DpsLogCategory.OPERATIONS, "Ignoring Operation request. Operation is being throttled for %d more seconds. %s:\"%s\"",
                        remainingSeconds, _taskType, creator.getStringForLogging());
                return null;
            } else {
                // The handler runs when the Operation reports removal, or with null when the
                // creator produced no Operation.
                queueItem = new OperationTaskQueueItem(key, creator, new Signal.Handler<Operation>() {
                    @Override
                    public void onDispatch(Operation produce) {
                        final String message;
                        // A completed or never-created operation only frees its key; its throttle
                        // entries stay, so the key remains blocked until the window since its
                        // start has passed.
                        if (produce == null || produce.getState() == OperationState.COMPLETED) {
                            synchronized (OperationTaskQueue.this) {
                                _pendingOperations.remove(key);
                                message = "Completed operation. %s:\"%s\"";
                                DpsLog.v(DpsLogCategory.OPERATIONS, message, _taskType, creator.getStringForLogging());
                            }
                        } else {
                            OperationState state = produce.getState();
                            synchronized (OperationTaskQueue.this) {
                                // Any other state frees the key and drops its throttle entries, so
                                // it can be requested again at once; FAILED items of a retrying
                                // type are also parked for retryFailedOperationsIfNecessary.
                                if (_pendingOperations.containsKey(key)) {
                                    OperationTaskQueueItem item = _pendingOperations.remove(key);
                                    if (item != null) {
                                        _inactiveOperationQueue.remove(item);
                                        if (state == OperationState.FAILED && _taskType.isRetryNonTerminalFailuresEnabled()) {
                                            _failedRetryOperationQueue.add(item);
                                        }
                                    }
                                    if (_isThrottlingEnabled) {
                                        _throttledQueue.remove(item);
                                        _throttledObjects.remove(key);
                                    }
                                }
                                message = "Operation completed with status %s. %s:\"%s\"";
                            }

                            DpsLog.v(DpsLogCategory.OPERATIONS, message, state, _taskType, creator.getStringForLogging());
                        }
                    }
                }, _timeUtils) {
                    /**
                     * If throttling is enabled, this tells the queue collection when the item's start time changed.
                     */
                    @Override
                    void onStartTimeChanged() {
                        // PriorityQueue does not reorder an element whose sort value changes in
                        // place, so the item is removed and offered again to move it from the
                        // unstarted tail to its start-time position.
                        if (_isThrottlingEnabled) {
                            synchronized (OperationTaskQueue.this) {
                                _throttledQueue.remove(this);
                                _throttledQueue.offer(this);
                            }
                        }
                    }
                };

                // New items count as throttled from the moment they are requested, but cleanup
                // cannot expire them until startTimeNs is set.
                _pendingOperations.put(key, queueItem);
                if (_isThrottlingEnabled) {
                    _throttledQueue.offer(queueItem);
                    _throttledObjects.put(key, queueItem);
                }
            }
        }

        // Immediate creation skips the scheduler and runs outside the lock; getOperation calls
        // onStartTimeChanged, which takes this lock again.
        if (createOperationImmediately) {
            operation = queueItem.getOperation();
        } else {
            _scheduler.schedule(queueItem);
        }

        return operation;
    }

    /**
     * Only the queue's bookkeeping changes; any Operation already created is not touched. An
     * unknown key is ignored.
     */
    public synchronized void cancelOperation(Object key) {
        if (_pendingOperations.containsKey(key)) {
            OperationTaskQueueItem remove = _pendingOperations.remove(key);
            if (remove != null) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Cancelling operation request for %s:\"%s\"",_taskType, remove.builder.getStringForLogging());
                _inactiveOperationQueue.remove(remove);
                if (_taskType.isRetryNonTerminalFailuresEnabled()) {
                    _failedRetryOperationQueue.remove(remove);
                }

                // A started item keeps its throttle entry, so cancelling after a start does not
                // shorten the throttle window.
                if (_isThrottlingEnabled && remove.startTimeNs == -1) {
                    _throttledQueue.remove(remove);
                    _throttledObjects.remove(key);
                }
            }
        }
    }

    private synchronized boolean isOperationBeingThrottled(Object key) {
        boolean isThrottled = false;
        if (_isThrottlingEnabled) {
            // Expired entries are purged first so a key whose window has ended is not reported as
            // throttled.
            cleanupThrottleQueue();
            isThrottled = _throttledObjects.containsKey(key);
        }
        return isThrottled;
    }

    private synchronized void cleanupThrottleQueue() {
        while (!_throttledQueue.isEmpty()) {
            OperationTaskQueueItem queueItem = _throttledQueue.peek();
            if (queueItem.startTimeNs == -1) {
                // Items that have not been started sort last, so the rest of the queue has not been started either
                break;
            }

            final long deltaSinceLastOperation = _timeUtils.getElapsedRealtimeNanos() - queueItem.startTimeNs;
            // The test is strictly greater: with COLLECTION_SHARED_RESOURCE_UPDATE_CHECK's 10 s
            // window, an item started 12 s ago is released and one started exactly 10 s ago is
            // not.
            if (deltaSinceLastOperation > _taskType.getThrottleDurationNs()) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Duration since last operation %d is greater than throttle duration %d. " +
                                "No longer preventing operation %s:\"%s\"",
                        deltaSinceLastOperation, _taskType.getThrottleDurationNs(), _taskType, queueItem.builder.getStringForLogging());

                _throttledQueue.poll();
                _throttledObjects.remove(queueItem.key);
            } else {
                break;
            }
        }
    }

    public OperationTaskType getOperationTaskType() {
        return _taskType;
    }

    /**
     * Copies and clears the list under the lock, then re-requests outside it, so requestOperation
     * can take the lock itself and failures reported during the loop go into the emptied list.
     */
    void retryFailedOperationsIfNecessary() {
        if (_taskType.isRetryNonTerminalFailuresEnabled()) {
            LinkedList<OperationTaskQueueItem> failedRetryOperationQueue;
            synchronized (this) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Retrying %d operations of type %s", _failedRetryOperationQueue.size(), _taskType);
                failedRetryOperationQueue = new LinkedList<>(_failedRetryOperationQueue);
                _failedRetryOperationQueue.clear();
            }

            for (final OperationTaskQueueItem item : failedRetryOperationQueue) {
                // Non-immediate requests go through the scheduler; a key that is pending or
                // throttled again by now is dropped by requestOperation's own checks.
                requestOperation(item.key, item.builder, false);
            }
        }
    }
}
