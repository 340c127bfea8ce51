/*
 * Tracks running operations by id and, through registerOperation, admits one state-changing
 * operation at a time. That operation receives this owner's modification key. validateKey accepts
 * this key or any key the parent validator accepts. When the state-changing operation completes,
 * the key is replaced, so the old key stops validating here.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingHashMap;
import nz.co.synenex.fomo.nelsonmarlb.utils.KeyValidator;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

public class OperationOwnerDelegate implements OperationOwner {


	public OperationOwnerDelegate(final KeyValidator parentValidator) {
		_parentValidator = parentValidator;
	}

	protected ModificationKey _modificationKey = new ModificationKey();
	private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	protected KeyValidator _parentValidator = null;

	@Override
	public synchronized boolean validateKey(final ModificationKey key) {
		// Compared by reference, so only the exact key object counts.
		return key == _modificationKey || (null != _parentValidator && _parentValidator.validateKey(key));
	}

	public Map<String, Operation<?>> getCurrentOperations() {
		return _currentOperations;
	}


	// So that we can only have one state-changing operation running at a time.
	private final Object _stateChangingOperationLock = new Object();
	/**
	 * Guarded by _stateChangingOperationLock. Java monitors are reentrant, so code already holding
	 * that lock can still call the getter and setter.
	 */
	private Operation _stateChangingOperation = null;

	@Override
	public final Operation<?> getCurrentStateChangingOperation() {
		synchronized (_stateChangingOperationLock) {
			return _stateChangingOperation;
		}
	}

	public final void setCurrentStateChangingOperation(final Operation<?> operation) {
		synchronized (_stateChangingOperationLock) {
			final Operation oldOperation = _stateChangingOperation;
			_stateChangingOperation = operation;
			// The hook runs while the lock is held.
			onStateChangingOperationChange(oldOperation, operation);
		}
	}

	@Override
	public final void registerOperation(final Operation<?> operation) {
		if (operation.isStateChanging()) {
			synchronized (_stateChangingOperationLock) {
				// Check if there's a StateChangingOperation pending already
				final Operation<?> currentOp = getCurrentStateChangingOperation();
				// Make sure there isn't already a StateChangingOperation existing
				if (null != currentOp && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId())) {
					DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
							operation.getClass().getSimpleName(),
							Integer.toHexString(operation.hashCode()),
							operation._owner.getClass().getSimpleName(),
							Integer.toHexString(operation._owner.hashCode()),
							currentOp.getClass().getSimpleName(),
							Integer.toHexString(currentOp.hashCode())
							);
					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOp);
				} else {
					if (currentOp != operation) {
						setCurrentStateChangingOperation(operation);
					}
					operation.provideKey(_modificationKey);
				}
			}
		}
		// Add it to our collection of current operations
		synchronized (_currentOperations) {
			// Every operation is stored here, state-changing or not; a later one with the same id
			// replaces the earlier entry.
			_currentOperations.put(operation.getId(), operation);
		}
	}

	@Override
	public void operationComplete(final Operation<?> operation) {
		synchronized (_currentOperations) {
			_currentOperations.remove(operation.getId());
		}
		synchronized (_stateChangingOperationLock) {
			// Identity check: only the current operation frees the slot, and the fresh key
			// invalidates the key that operation was given.
			if (getCurrentStateChangingOperation() == operation) {
				// Create a new modification key so that the old one is no longer valid
				_modificationKey = new ModificationKey();
				setCurrentStateChangingOperation(null);
			}
		}
	}
	
	protected void onStateChangingOperationChange(final Operation oldOperation, final Operation newOperation) {
		
	}
}
