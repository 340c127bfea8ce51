/*
 * Wraps SystemClock.elapsedRealtimeNanos, the time since boot including deep sleep, in an
 * injectable singleton.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {

    @Inject public TimeUtils() {}

    public long getElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
