/*
 * Runs one background task through a life cycle of INITIALIZED, ACTIVE or PAUSED, and then one
 * final state: COMPLETED, FAILED or CANCELLED. start registers the operation with the
 * OperationManager and its owner, then hands it to an executor. run waits until the owner is free,
 * calls the subclass's doWork, and finally calls triggerCompletion. triggerCompletion unregisters
 * the operation, dispatches the removed signal and releases waitForCompletion through a one-shot
 * latch. cancel and pause change the state under this object's monitor. doWork notices those
 * changes only when it calls checkForInterruption, which blocks while paused and throws once
 * cancelled.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.util.EnumSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A unit of background work with a life cycle over OperationState: INITIALIZED, then ACTIVE (or
 * PAUSED) while doWork runs, ending in COMPLETED, FAILED or CANCELLED. It registers with the
 * OperationManager (for its id) and with its owner (for the modification key of a state-changing
 * operation), and tells both when it is done.
 *
 * State is guarded by this object's monitor, which subclasses also lock; this class dispatches its
 * signals only after releasing it.
 */
public abstract class Operation<T> implements Runnable {

	/**
	 * Thrown by start when the operation was already started.
	 */
	public static class DoubleStartException extends Exception {

		private static final long serialVersionUID = 1L;

		public DoubleStartException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * One factory is shared by all operations; each operation still gets its own four signals.
	 */
	private static final SignalFactory SIGNAL_FACTORY = new SignalFactory();

	@Inject
	protected OperationManager _operationManager;

	/**
	 * Used by start() and by resume() on an operation that has not been started.
	 */
	@Inject
	BackgroundExecutor _defaultExecutor;

	/**
	 * Both start false; a subclass that supports cancel or pause must set them, or those calls
	 * return false.
	 */
	protected boolean _isPausable = false;
	protected boolean _isCancelable = false;

	/**
	 * Given by the owner when a state-changing operation registers with it; null otherwise.
	 */
	protected ModificationKey _key = null;

	protected T _progress = null;

	OperationOwner _owner = null;

	/**
	 * Fixed at construction and reported through isStateChanging.
	 */
	private final boolean _isStateChanging;
	private volatile String _id = null;
	private volatile OperationState _state = OperationState.INITIALIZED;
	private volatile Throwable _throwable = null;
	/**
	 * These four flags are read and written only under this object's monitor.
	 */
	private boolean _isStarted = false;
	private boolean _hasRun = false;
	private boolean _isRegistered = false;
	private boolean _isCompletionTriggered = false;
	/**
	 * Counted down only by the first triggerCompletion call. waitForCompletion waits on it, and so
	 * do other operations waiting in registerWhenOwnerIsFree.
	 */
	private final CountDownLatch _completionLatch = new CountDownLatch(1);

	private final SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal = SIGNAL_FACTORY.createSignal();
	private final SignalFactory.SignalImpl<Operation<T>> _progressSignal = SIGNAL_FACTORY.createSignal();
	private final SignalFactory.SignalImpl<Operation<T>> _workDoneSignal = SIGNAL_FACTORY.createSignal();
	private final SignalFactory.SignalImpl<Operation<T>> _removedSignal = SIGNAL_FACTORY.createSignal();

	/**
	 * Called by each subclass with its own value for isStateChanging.
	 */
	protected Operation(final boolean isStateChanging) {
		_isStateChanging = isStateChanging;
	}

	/**
	 * Hook called by OperationFactory once the injected members are set, before setOwner.
	 */
	public void postConstruct() {
	}

	/**
	 * The operation registers with the owner when it starts.
	 */
	public void setOwner(final OperationOwner owner) {
		setOwner(owner, false);
	}

	/**
	 * With registerNow the operation registers with the owner at once, so the owner lists it among
	 * its current operations before it starts. If the owner refuses it now, it tries again when it
	 * starts.
	 */
	public void setOwner(final OperationOwner owner, final boolean registerNow) {
		// The owner is kept even when registration fails, so start or run can try again later.
		_owner = owner;
		if (registerNow) {
			try {
				register();
			} catch (IllegalArgumentException e) {
				DpsLog.d(DpsLogCategory.OPERATIONS, "%s could not register with its owner yet: %s", getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Registers with the manager and the owner once. An owner refusal leaves the operation
	 * unregistered and throws the owner's IllegalArgumentException.
	 */
	private void register() {
		// The flag is set before the outside calls, so a second caller returns at once instead of
		// registering twice.
		synchronized (this) {
			if (_isRegistered) {
				return;
			}
			_isRegistered = true;
		}
		// The manager is registered first, so an owner refusal must undo it with operationComplete
		// before rethrowing.
		if (null != _operationManager) {
			_operationManager.registerOperation(this);
		}
		if (null != _owner) {
			try {
				_owner.registerOperation(this);
			} catch (IllegalArgumentException e) {
				if (null != _operationManager) {
					_operationManager.operationComplete(this);
				}
				// Clearing the flag lets a later start or run try to register again.
				synchronized (this) {
					_isRegistered = false;
				}
				throw e;
			}
		}
	}

	public String getId() {
		return _id;
	}

	void setId(final String id) {
		_id = id;
	}

	public void provideKey(final ModificationKey key) {
		_key = key;
	}

	public boolean isStateChanging() {
		return _isStateChanging;
	}

	public boolean isCancelable() {
		return _isCancelable;
	}

	public boolean isPausable() {
		return _isPausable;
	}

	public OperationState getState() {
		return _state;
	}

	public boolean isActive() {
		return _state == OperationState.ACTIVE;
	}

	public boolean isDone() {
		final OperationState state = _state;
		return state == OperationState.COMPLETED || state == OperationState.FAILED || state == OperationState.CANCELLED;
	}

	public Throwable getThrowable() {
		return _throwable;
	}

	public T getProgress() {
		return _progress;
	}

	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}

	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}

	/**
	 * Dispatched once doWork has ended, successfully or not, before the removed signal.
	 */
	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}

	/**
	 * Dispatched once, when the operation is done and has left its owner and the manager.
	 */
	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}

	/**
	 * The progress signal is dispatched on the calling thread without holding the monitor.
	 */
	protected void updateProgress(final T progress) {
		_progress = progress;
		_progressSignal.dispatch(this);
	}

	protected boolean setState(final OperationState state) {
		return setState(state, null);
	}

	/**
	 * An end state is final: once COMPLETED, FAILED or CANCELLED nothing changes it. The throwable is
	 * kept with the new state.
	 */
	protected boolean setState(final OperationState state, final Throwable throwable) {
		return changeState(null, state, throwable);
	}

	/**
	 * Changes the state if it is not final and, when from is given, is one of from. The state
	 * change signal goes out after the lock is released.
	 */
	private boolean changeState(final EnumSet<OperationState> from, final OperationState state, final Throwable throwable) {
		synchronized (this) {
			// Example: pause on a COMPLETED operation, or moving ACTIVE to ACTIVE, returns false
			// and sends no signal.
			if (isDone() || _state == state || (null != from && !from.contains(_state))) {
				return false;
			}
			_state = state;
			if (null != throwable) {
				_throwable = throwable;
			}
			// Wakes any thread blocked in checkForInterruption so it can see the new state.
			notifyAll();
		}
		DpsLog.v(DpsLogCategory.OPERATIONS, "%s %s is now %s", getClass().getSimpleName(), _id, state);
		_stateChangeSignal.dispatch(this);
		return true;
	}

	public void start() throws DoubleStartException {
		start(_defaultExecutor);
	}

	/**
	 * Registers with the owner and hands the operation to the executor. Throws if it was started
	 * before. While the owner runs another state-changing operation, this one waits for it on the
	 * executor and registers then.
	 */
	public void start(final BackgroundExecutor executor) throws DoubleStartException {
		// The check and the flag are set together under the monitor, so only one of two concurrent
		// starts succeeds.
		synchronized (this) {
			if (_isStarted) {
				throw new DoubleStartException("Operation already started: " + this, null);
			}
			_isStarted = true;
			// cancel already completed an operation that had never started, so there is nothing to
			// hand to the executor.
			if (isDone()) {
				// Cancelled before it started: already complete, nothing to run.
				return;
			}
		}
		// A refusal is only logged here; run retries registration through registerWhenOwnerIsFree
		// on the worker thread.
		try {
			register();
		} catch (IllegalArgumentException e) {
			DpsLog.d(DpsLogCategory.OPERATIONS, "%s waits for its owner: %s", getClass().getSimpleName(), e.getMessage());
		}
		executor.execute(this);
	}

	/**
	 * Registers, first waiting while the owner runs another state-changing operation. A cancel
	 * while waiting ends the wait with CancellationException.
	 */
	private void registerWhenOwnerIsFree() throws InterruptedException {
		// Each refusal leads to a wait and then another attempt, until registration succeeds or
		// checkForInterruption throws.
		while (true) {
			try {
				register();
				return;
			} catch (IllegalArgumentException e) {
				// The wait uses 100 ms slices on the other operation's latch. It ends when that
				// operation completes or when the owner's current operation changes; for example,
				// one finishing after 250 ms takes three slices.
				final Operation<?> current = _owner.getCurrentStateChangingOperation();
				while (null != current && current != this && !current._completionLatch.await(100, TimeUnit.MILLISECONDS)
						&& current == _owner.getCurrentStateChangingOperation()) {
					// Between slices, a pause blocks here and a cancel ends the wait with
					// CancellationException.
					checkForInterruption();
				}
				checkForInterruption();
			}
		}
	}

	/**
	 * Runs the operation on the calling thread. The task queues call this directly, without start.
	 */
	@Override
	public void run() {
		// The flag makes run execute once, even if it is called twice.
		synchronized (this) {
			// A task queue and start can both hand over the same operation; it runs once.
			if (_hasRun) {
				return;
			}
			_hasRun = true;
			_isStarted = true;
		}
		// The operation waits for the owner only if it was not cancelled meanwhile. An interrupt
		// while waiting marks it FAILED.
		if (!isDone()) {
			try {
				registerWhenOwnerIsFree();
			} catch (CancellationException e) {
				// Cancelled while waiting for the owner: it ends without running.
			} catch (InterruptedException e) {
				setState(OperationState.FAILED, e);
			}
		}

		if (!isDone()) {
			final Thread thread = Thread.currentThread();
			final String threadName = thread.getName();
			try {
				// The thread's old name is restored in finally, because executor threads are
				// reused.
				thread.setName(getClass().getSimpleName() + ":" + getThreadDescription());
				// Only INITIALIZED becomes ACTIVE. If the operation was paused while queued, this
				// does nothing and the next step blocks until resume sets ACTIVE.
				changeState(EnumSet.of(OperationState.INITIALIZED), OperationState.ACTIVE, null);
				checkForInterruption();
				doWork();
			} catch (Throwable t) {
				// A cancel surfaces here as CancellationException and is not logged or recorded as
				// a failure.
				if (_state != OperationState.CANCELLED) {
					DpsLog.w(DpsLogCategory.OPERATIONS, t, "%s %s failed", getClass().getSimpleName(), _id);
					setState(OperationState.FAILED, t);
				}
			} finally {
				thread.setName(threadName);
			}

			// Final states cannot change, so this has no effect after FAILED or CANCELLED.
			setState(OperationState.COMPLETED);
			// The work-done signal comes before the removed signal, and completion still runs if a
			// work-done listener throws.
			try {
				_workDoneSignal.dispatch(this);
			} finally {
				completeQuietly();
			}
		} else {
			// The operation was cancelled before or while waiting for the owner, so it completes
			// without running doWork.
			completeQuietly();
		}
	}

	private void completeQuietly() {
		try {
			triggerCompletion();
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected OperationException");
		}
	}

	/**
	 * Waits while the operation is paused and throws CancellationException once it is cancelled.
	 */
	protected void checkForInterruption() throws InterruptedException {
		synchronized (this) {
			// wait releases the monitor; pause and cancel call notifyAll, so the thread checks the
			// state again.
			while (_state == OperationState.PAUSED) {
				wait();
			}
			if (_state == OperationState.CANCELLED) {
				throw new CancellationException(getClass().getSimpleName() + " was cancelled");
			}
		}
	}

	/**
	 * Blocks until the operation is done. Throws OperationException for an operation that was never
	 * started and so would never finish.
	 */
	public void waitForCompletion() throws InterruptedException, OperationException {
		synchronized (this) {
			// An operation that was never started would never count the latch down, so it fails
			// fast here instead of blocking forever.
			if (!_isStarted && !isDone()) {
				throw new OperationException(ViewerExceptionCode.UNKNOWN_ERROR, "Waiting for an operation that was not started: " + this);
			}
		}
		_completionLatch.await();
	}

	/**
	 * Ends a done operation: it leaves its owner and the manager, dispatches the removed signal and
	 * releases the waiters. Only the first call does anything.
	 */
	protected void triggerCompletion() throws OperationException {
		final boolean isRegistered;
		synchronized (this) {
			// Calling this before an end state is an error.
			if (!isDone()) {
				throw new OperationException(ViewerExceptionCode.UNKNOWN_ERROR, "Cannot complete an operation in state " + _state + ": " + this);
			}
			if (_isCompletionTriggered) {
				return;
			}
			_isCompletionTriggered = true;
			// Registration is read under the monitor, but the outside calls run after the monitor
			// is released.
			isRegistered = _isRegistered;
		}
		try {
			// An operation whose registration never succeeded skips unregistering and only
			// dispatches the removed signal.
			if (isRegistered) {
				if (null != _owner) {
					_owner.operationComplete(this);
				}
				if (null != _operationManager) {
					_operationManager.operationComplete(this);
				}
			}
			_removedSignal.dispatch(this);
		} finally {
			// The latch is released even if a removed-signal listener throws, so waiters are not
			// stuck.
			_completionLatch.countDown();
		}
	}

	/**
	 * Returns false if the operation cannot be cancelled or is already done. One that never ran is
	 * completed at once; a running one stops at its next checkForInterruption.
	 */
	public boolean cancel() {
		final boolean isRunning;
		synchronized (this) {
			// A cancel on a done or non-cancellable operation returns false and changes nothing.
			if (!_isCancelable || isDone()) {
				return false;
			}
			// Started means run will still call triggerCompletion; otherwise nothing would ever
			// complete the operation, so it is completed below.
			isRunning = _isStarted;
			_state = OperationState.CANCELLED;
			notifyAll();
		}
		DpsLog.v(DpsLogCategory.OPERATIONS, "%s %s is now %s", getClass().getSimpleName(), _id, OperationState.CANCELLED);
		_stateChangeSignal.dispatch(this);
		if (!isRunning) {
			completeQuietly();
		}
		return true;
	}

	/**
	 * Pauses a pausable operation that is waiting to run or running.
	 */
	public boolean pause() {
		if (!_isPausable) {
			return false;
		}
		// INITIALIZED is accepted so a queued operation can be paused before it starts working.
		return changeState(EnumSet.of(OperationState.ACTIVE, OperationState.INITIALIZED), OperationState.PAUSED, null);
	}

	/**
	 * Resumes a paused operation, and starts one that was not started yet on the default executor.
	 */
	public boolean resume() {
		final boolean isStarted;
		synchronized (this) {
			isStarted = _isStarted;
		}
		// An operation that was never started goes back to INITIALIZED rather than ACTIVE.
		boolean didResume = changeState(EnumSet.of(OperationState.PAUSED), isStarted ? OperationState.ACTIVE : OperationState.INITIALIZED, null);
		// An operation that was never started is started here. didResume then becomes true even if
		// it had not been paused.
		if (!isStarted && !isDone()) {
			try {
				start();
				didResume = true;
			} catch (DoubleStartException e) {
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Could not start %s on resume", getClass().getSimpleName());
			}
		}
		return didResume;
	}

	/**
	 * Names the worker thread while the operation runs.
	 */
	protected String getThreadDescription() {
		// Defaults to the id, which is null until setId is called.
		return _id;
	}

	/**
	 * Subclasses should call checkForInterruption so pause and cancel take effect. Anything thrown
	 * from here marks the operation FAILED, unless it was cancelled.
	 */
	protected abstract void doWork() throws Throwable;

	@Override
	public String toString() {
		// The output includes the hash code in hex, the id and the current state.
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "[" + _id + ", " + _state + "]";
	}
}
