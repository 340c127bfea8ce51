/*
 * Executor backed by a cached thread pool: threads are created as needed with no upper limit, idle
 * ones are reused, and each is named BackgroundExecutor-Thread-N from a counter starting at 0.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

    private Executor _instance;

    @Inject
    public BackgroundExecutor() {
        _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
