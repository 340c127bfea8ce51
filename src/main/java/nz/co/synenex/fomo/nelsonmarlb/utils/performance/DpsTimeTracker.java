/*
 * Times a span of work in uptime milliseconds: start records the clock, and end logs the elapsed
 * time at verbose level once it reaches the threshold. Both calls do nothing unless performance
 * logging is enabled. With uiThreadOnly set, end skips logging off the main thread. One tracker
 * holds one start time, so spans on it must not overlap.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class DpsTimeTracker {
	
	private long _startTime = 0;
	
	private final String _description;
	private final boolean _uiThreadOnly;
	private final int _durThreshold;
	
	public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold) {
		_description = description;
		_uiThreadOnly = uiThreadOnly;
		_durThreshold = durThreshold;
	}
	
	public void start() {
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			_startTime = SystemClock.uptimeMillis();
		}
	}
	
	public void end() {
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			boolean logIt = true;
			
			if (_uiThreadOnly && Looper.getMainLooper() != Looper.myLooper()) {
				logIt = false;
			}
			
			if (logIt)
			{
				// If logging was switched on between start and end, _startTime is still 0 or an
				// older value, which inflates the duration.
				long dur = SystemClock.uptimeMillis() - _startTime; 
				if (dur >= _durThreshold) {
					DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
				}
			}
		}
	}	
}
