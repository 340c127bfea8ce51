/*
 * Helps move work between threads on Android: it names pool threads, detects the main thread, and
 * runs, posts or removes runnables on the main looper. When performance logging is enabled, each
 * runnable is wrapped, and the wrapper is recorded against the original in a shared weak map so
 * that removal can find the object the Handler actually holds.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.performance.DpsRunnable;

@Singleton
public class ThreadUtils {

    /**
     * Weak keys let an entry vanish once the caller's runnable is otherwise unreachable. Every
     * access is synchronized on the map because WeakHashMap is not thread-safe.
     */
    private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap = new WeakHashMap<Runnable, DpsRunnable>();

    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Each factory keeps its own counter from 0, so the name NetworkExecutor yields
     * NetworkExecutor-Thread-0, then NetworkExecutor-Thread-1. All other thread settings come from
     * the default factory.
     */
    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setName(name + "-Thread-" + count++);
                return thread;
            }
        };
    }

    @Inject
    public ThreadUtils() {
    }

    public boolean isMainThread() {
        // A thread without a looper gets null from myLooper, so it reports false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runOnUiThread(final Runnable runnable) {
        Runnable actualRunnable = runnable;

        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable) actualRunnable);
            }
        }

        // On the main thread the runnable runs at once, before this method returns; on any other
        // thread it is queued at the end of the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            actualRunnable.run();
        } else {
            _uiHandler.post(actualRunnable);
        }
    }

    public void postOnUiThread(final Runnable runnable, final long delayMillis, final boolean removeCallbacks) {
        Runnable actualRunnable = runnable;

        // First remove the old runnable.
        if (removeCallbacks) {

            if (DpsLogCategory.PERFORMANCE.isEnabled()) {
                synchronized (_runnableMap) {
                    actualRunnable = _runnableMap.get(runnable);

                    if (actualRunnable != null) {
                        _runnableMap.remove(runnable);
                    }
                }
            }

            // With logging off this removes the caller's runnable itself; with logging on it
            // removes the recorded wrapper.
            _uiHandler.removeCallbacks(actualRunnable);
        }

        // Now post the new runnable.

        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                // The map holds only the newest wrapper for each runnable, so a later removal
                // reaches only this posting.
                _runnableMap.put(runnable, (DpsRunnable) actualRunnable);
            }
        }

        // A delay of 0 or less still posts the runnable rather than running it inline, even on the
        // main thread.
        if (delayMillis > 0) {
            _uiHandler.postDelayed(actualRunnable, delayMillis);
        } else {
            _uiHandler.post(actualRunnable);
        }
    }

    public void post(final View view, final Runnable runnable) {
        // Goes through the View's own queue and bypasses the wrapper map, so
        // removeUiThreadRunnable cannot cancel it.
        view.post(runnable);
    }

    public void removeUiThreadRunnable(final Runnable runnable) {

        Runnable actualRunnable = runnable;

        // The lookup assumes the logging flag had the same value when the runnable was posted.
        // With logging on and no recorded wrapper, nothing is removed.
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = _runnableMap.get(runnable);
                if (actualRunnable != null) {
                    _runnableMap.remove(runnable);
                }
            }
        }

        if (actualRunnable != null) {
            _uiHandler.removeCallbacks(actualRunnable);
        }
    }
}
