/*
 * Runs a series of child operations one after another as a single pausable, cancelable operation.
 * doWork takes the items from getItems and starts each one that needs to run. It publishes that
 * child as the current operation, so cancel, pause and resume reach it, and then waits for it to
 * finish. While a child runs, its state changes go to each registered listener and its progress
 * feeds this list's own progress.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

public abstract class OperationList extends Operation<OperationProgress> {
	
	private Operation<OperationProgress> _currentOperation = null;
	
	/**
	 * Keys are held weakly, so an entry vanishes once its key is garbage collected, even without a
	 * remove call.
	 */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();
	
	/**
	 * Iterates under the _listeners lock so that adds and removes from other threads cannot
	 * disturb the loop.
	 */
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
	
	private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

		@Override
		public void onDispatch(Operation<OperationProgress> data) {
			updateProgress(null == data ? null : data.getProgress());
		}
	};

	public OperationList() {
		super(false);
		_isPausable = true;
		_isCancelable = true;
	}
	
	/**
	 * A new listener gets the running child's state at once, instead of waiting for the child's
	 * next state change.
	 */
	public void addOperationChildItemListener(final Object key, final OperationChildItemListener listener) {
		// First add it to the ongoing changes
		synchronized (_listeners) {
			_listeners.put(key, listener);
		}
		// Next let the current item know about it
		Operation<OperationProgress> operation;
		synchronized (this) {
			operation = _currentOperation;
		}
		if (null != operation) {
			OperationState state = operation.getState();
			listener.onOperationChildItemStateChange(operation, state);
		}
	}
	
	public void removeOperationChildItemListener(final Object key) {
		synchronized (_listeners) {
			_listeners.remove(key);
		}
	}
	
	/**
	 * The child is cancelled only when this list's own cancel succeeded. The lock pairs with
	 * doWork, so a child is either seen here or cancelled there.
	 */
	public boolean cancel() {
		boolean didCancel = false;
		if (super.cancel()) {
			synchronized (this)	 {
				if (null != _currentOperation) {
					_currentOperation.cancel();
				}
			}
			didCancel = true;
		}
		return didCancel;
	}
	
	public boolean pause() {
		boolean didPause = false;
		if (super.pause()) {
			synchronized (this)	 {
				if (null != _currentOperation) {
					_currentOperation.pause();
				}
			}
			didPause = true;
		}
		return didPause;
	}

	public boolean resume() {
		boolean didResume = false;
		if (super.resume()) {
			synchronized (this)	 {
				if (null != _currentOperation) {
					_currentOperation.resume();
				}
			}
			didResume = true;
		}
		return didResume;
	}

	public abstract class OperationListItem {

		public abstract boolean needsToPerformOperation();
		public abstract Operation<OperationProgress> submitOperation() throws Exception;
		/**
		 * By default any failure stops the list. onFailure runs before this is asked, so an item
		 * can react and, by returning false, let later items still run.
		 */
		public boolean isFailureTerminal()  { return true; }
		public void onFailure(Operation op) throws Exception { }
	}
	
	protected abstract OperationListItem[] getItems();

	@Override
	public void doWork() throws Throwable {
		
		OperationListItem[] operationItems = getItems();
		
		Operation<OperationProgress> nextOperation;
		
		for (final OperationListItem item : operationItems) {
			if (item != null && item.needsToPerformOperation()) {
				checkForInterruption();
				nextOperation = item.submitOperation();

				// Rechecked under the lock that cancel uses. If cancel ran after submitOperation
				// but before the child was published, it could not reach the child, so the child
				// is cancelled here before the exception propagates.
				synchronized (this) {
					try {
						checkForInterruption();
					} catch (CancellationException e) {
						nextOperation.cancel();
						throw e;
					}
					_currentOperation = nextOperation;
				}
				
				if (null != _currentOperation) {
					_currentOperation.getStateChangeSignal().add(_stateChangeHandler);
					// Dispatching right after subscribing hands the child's starting state and
					// progress on at once.
					_stateChangeHandler.onDispatch(_currentOperation);
					_currentOperation.getProgressSignal().add(_progressChangeHandler);
					_progressChangeHandler.onDispatch(_currentOperation);
					_currentOperation.waitForCompletion();
					_currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
					_currentOperation.getProgressSignal().remove(_progressChangeHandler);
					// Handlers come off first so the finished child cannot push more progress,
					// then a null dispatch clears progress.
					_progressChangeHandler.onDispatch(null);
					if (_currentOperation.getState() == OperationState.FAILED) {
						item.onFailure(_currentOperation);
						// On a terminal failure the child's throwable is rethrown as this list's
						// failure. With no throwable, the list marks itself FAILED and skips the
						// remaining items. A non-terminal failure moves on to the next item.
						if (item.isFailureTerminal()) {
							if (null != _currentOperation.getThrowable()) {
								throw _currentOperation.getThrowable();
							} else {
								DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
								setState(OperationState.FAILED);
								break;
							}
						}
					}
				}
			}
		}
	}
}
