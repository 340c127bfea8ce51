/*
 * Stores a fixed maximum and a current value that another thread may set; volatile makes each new
 * value visible to readers without locks.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress {

	private final long _maxProgress;
	private volatile long _currentProgress;

	public PinOperationProgress(long maxProgress) {
		_maxProgress = maxProgress;
	}

	@Override
	public long getMaxProgress() {
		return _maxProgress;
	}

	@Override
	public long getCurrentProgress() {
		return _currentProgress;
	}

	@Override
	public double getProgressPercent() {
		// Returns a fraction, not a percent: 25 of 100 gives 0.25.
		return (double) _currentProgress / _maxProgress;
	}

	public void setCurrentProgress(long currentProgress) {
		_currentProgress = currentProgress;
	}

}
