/*
 * Executor that runs at most five tasks at once on threads named NetworkExecutor-Thread-N; further
 * tasks wait in an unbounded FIFO queue, and idle threads exit after one second, so the pool can
 * shrink to zero threads.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkExecutor implements Executor {

    private ThreadPoolExecutor _instance;

    @Inject
    public NetworkExecutor() {
        // The queue never rejects, so the pool never grows past the five core threads even though
        // the maximum is also five.
        _instance = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), ThreadUtils.getNamedThreadFactory("NetworkExecutor"));
        _instance.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
