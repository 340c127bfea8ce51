/*
 * Lifecycle states an operation can be in, read by the list and progress code.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

public enum OperationState {
	INITIALIZED,
	PAUSED,
	ACTIVE,
	COMPLETED,
	FAILED,
	CANCELLED;
}
