/*
 * Wraps a Runnable so each run is timed, and main-thread runs of 17 ms or more are logged under
 * the wrapped class's name.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.performance;

public class DpsRunnable implements Runnable {
	
	private final int EXECUTION_THRESHOLD = 17;
	
	private final Runnable _runnable;
	private final DpsTimeTracker _timeTracker;
	
	public DpsRunnable(Runnable runnable) {
		_runnable = runnable;
		_timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
	}

	@Override
	public void run() {
		_timeTracker.start();
		
		_runnable.run();
		
		_timeTracker.end();
	}

}
