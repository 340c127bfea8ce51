package nz.co.synenex.fomo.nelsonmarlb.operation;

/**
 * Builds the operation for a task queue item when the queue gets to it. May return null when there
 * is nothing to do.
 */
public interface OperationCreator {

	public Operation create();

	/**
	 * A short name of what the operation works on, for the queue's log lines.
	 */
	public String getStringForLogging();
}
