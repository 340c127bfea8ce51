/*
 * Progress given as current and maximum counts plus a percentage.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

public interface OperationProgress {

	public long getMaxProgress();
	public long getCurrentProgress();
	public double getProgressPercent();
}
