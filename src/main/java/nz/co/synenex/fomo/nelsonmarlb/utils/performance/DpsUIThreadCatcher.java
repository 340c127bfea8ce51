/*
 * Warns when called on the main thread while performance logging is enabled, reporting the frame
 * at stack index 3 as the method running on the UI thread and then logging the next frames.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.performance;

import android.os.Looper;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class DpsUIThreadCatcher {
	
		private static int STACK_DEPTH = 4;
		private static int STACK_BEGIN_INDEX = 3;
		
		public static void catchMeIfYouCan() {
			if (DpsLogCategory.PERFORMANCE.isEnabled() && Looper.myLooper() == Looper.getMainLooper()) {
				int _stackIndex = STACK_BEGIN_INDEX;
				int _stackEndIndex = STACK_BEGIN_INDEX + STACK_DEPTH;
				
				StackTraceElement[] stes = Thread.currentThread().getStackTrace();
				StackTraceElement e = stes[_stackIndex++];
				
				String methodName = e.getMethodName();
				String className = e.getClassName();
				
				DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);
				
				// With STACK_BEGIN_INDEX 3 and STACK_DEPTH 4 the end index is 7; after frame 3 is
				// read, the loop logs frames 4, 5 and 6.
				while (_stackIndex < _stackEndIndex) {
					DpsLog.w(DpsLogCategory.PERFORMANCE, stes[_stackIndex++].toString());
				}
			}
		}
}
