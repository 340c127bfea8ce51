package nz.co.synenex.fomo.nelsonmarlb.operation;

import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils;

/**
 * An operation task is a wrapper for an operation object. The operation is not created until run is called and the operation object is used
 * to track the operation. If an operation object completes prematurely due to being removed from the pool, it will report back to the
 * operation task so that it can clean up any pending references to the operation item.
 */
abstract class OperationTaskQueueItem implements Comparable<OperationTaskQueueItem>, Runnable {
    /**
     * The key that identifies this Operation
     */
    public final Object key;

    /**
     * Time in nanoseconds that this task started. A value of -1 indicate this task has not been started yet.
     */
    volatile long startTimeNs = -1;

    /**
     * Builder instance for creating the operation objects
     */
    public final OperationCreator builder;

    /**
     * Called with null when the creator returns no operation; otherwise registered on the
     * operation's removed signal.
     */
    private final Signal.Handler<Operation> _removedHandler;
    private final TimeUtils _timeUtils;
    private Operation _operation = null;
    /**
     * Separates "not yet created" from "created as null", so a creator that returns null is still
     * called only once.
     */
    private boolean _operationCreated = false;

    OperationTaskQueueItem(Object key, OperationCreator builder, Signal.Handler<Operation> removedHandler, TimeUtils timeUtils) {
        this.key = key;
        this.builder = builder;
        _removedHandler = removedHandler;
        _timeUtils = timeUtils;
    }

    /**
     * Returns the Operation that this task was scheduled to create. If the operation has not been created yet, this
     * method will construct the Operation. If the operation completes prematurely, the Operation will pass the state
     * back to the task so it can clean up reference to the operation.
     */
    public Operation getOperation() {
        Operation operation = null;
        synchronized (this) {
            if (_operationCreated) {
                return _operation;
            } else {
                _operation = builder.create();
                _operationCreated = true;
            }
        }
        // Only the first call reaches here, so the start time marks creation, not scheduling or
        // later calls.
        startTimeNs = _timeUtils.getElapsedRealtimeNanos();

        onStartTimeChanged();

        // A null operation is reported as removed at once, so the queue releases its pending key.
        if (_operation == null) {
            _removedHandler.onDispatch(null);
        } else {
            _operation.getRemovedSignal().add(_removedHandler);
            operation = _operation;
        }
        return operation;
    }


    /**
     * When used as a runnable, the run method will execute the Operation created by the builder
     */
    @Override
    public void run() {
        Operation operation = getOperation();
        if (operation != null) {
            operation.run();
        }
    }


    /**
     * Unstarted items (-1) sort after started ones, and earlier starts sort first. For example,
     * 100 vs 200 gives -1, and 200 vs -1 gives -1. Any item sorts after null.
     */
    @Override
    public int compareTo(OperationTaskQueueItem another) {
        final int result;
        if (another == null) {
            result = 1;
        } else {
            if (startTimeNs == another.startTimeNs) {
                result = 0;
            } else if (startTimeNs == -1) {
                result = 1;
            } else if (another.startTimeNs == -1) {
                result = -1;
            } else {
                result = startTimeNs >= another.startTimeNs ? 1 : -1;
            }
        }
        return result;
    }

    /**
     * Method called by the task to indicate that the start timeNS has changed. This is most useful when the task is queued in a Collection that
     * depends on the start time.
     */
    abstract void onStartTimeChanged();
}
