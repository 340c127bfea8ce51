package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

/**
 * Provides methods for queueing tasks.
 *
 * @param <T> The type of task.
 */
public interface TaskQueue<T extends Runnable> {
    /**
     * Implementations may return null from poll when empty; TaskScheduler relies on that.
     */
    public boolean add(T t);

    public T poll();
}
