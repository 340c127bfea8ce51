/*
 * Merges bursts of progress signals into single posted updates. onDispatch posts the runnable only
 * when no update is pending. The runnable clears that flag, reads the operation's state and
 * progress, and passes the result to setProgress. Subclasses supply the operation and the posting
 * thread.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.util.concurrent.atomic.AtomicBoolean;

import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

public abstract class OperationProgressHandler implements Signal.Handler<Operation<OperationProgress>> {
	
	private final AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
	private final Runnable _updateProgressRunnable = new Runnable() {

		@Override
		public synchronized void run() {
			if (_needsProgressUpdate.getAndSet(false)) {
				float progress = -1;
				Operation<OperationProgress> operation = getOperation();
				if (null != operation) {
					// A completed determinate operation shows 1. An active one shows its percent,
					// or nothing if it has no progress. Other states leave the display unchanged.
					if (operation.getState() == OperationState.COMPLETED && isDeterminate()) {
						progress = 1;
					} else if (operation.isActive()) {
						OperationProgress op = operation.getProgress();
						progress = null == op ? -1 : (float) op.getProgressPercent();
					}
					if (progress >= 0) {
						setProgress(progress);
					}
				}
			}
		}
	};
	
	@Override
	public void onDispatch(Operation<OperationProgress> data) {
		if (!_needsProgressUpdate.getAndSet(true)) {
			postRunnable(_updateProgressRunnable);
		}
	}
	
	/**
	 * Posts even if an update is pending, forcing a refresh.
	 */
	public void setNeedsProgressUpdate() {
		_needsProgressUpdate.set(true);
		postRunnable(_updateProgressRunnable);
	}
	
	protected boolean isDeterminate() {
		return true;
	}
	protected abstract Operation<OperationProgress> getOperation();
	protected abstract void postRunnable(final Runnable runnable);
	protected abstract void setProgress(final float percentage);
}
