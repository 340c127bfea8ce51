package nz.co.synenex.fomo.nelsonmarlb.operation;

/**
 * Hears the state changes of the children of an OperationList or OperationBucket, possibly off the
 * main thread.
 */
public interface OperationChildItemListener {

	/**
	 * The state given is the one read when the change was reported; operation.getState() may
	 * already be later.
	 */
	void onOperationChildItemStateChange(final Operation<OperationProgress> operation, final OperationState state);
}
