/*
 * Contract for objects that record operations as they register and complete, and expose their
 * current state-changing operation.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import nz.co.synenex.fomo.nelsonmarlb.utils.KeyValidator;

public interface OperationOwner extends KeyValidator {
	
	public void operationComplete(final Operation<?> operation);
	
	public void registerOperation(final Operation<?> operation);

	Operation<?> getCurrentStateChangingOperation();
}
