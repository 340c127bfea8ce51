/*
 * Runs tasks on a given Executor while capping how many run at once; a task that cannot start goes
 * to a TaskQueue instead. Each started task is wrapped in a ListenableFutureTask whose listener,
 * on completion or cancellation, frees its slot and pulls the next queued task, so the queue
 * drains as tasks finish. All state is guarded by the instance monitor. Pause only blocks new
 * starts and leaves running tasks alone.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class TaskScheduler<T extends Runnable> {

    private final Executor _executor;
    private final TaskQueue<T> _queue;
    private final int _maxSimultaneousTasks;
    /**
     * Tasks holding a slot; its size compared with _maxSimultaneousTasks decides whether schedule
     * runs a task or queues it.
     */
    private final Set<T> _runningTasks = new LinkedHashSet<T>();
    private boolean _isPaused = false;


    // Map from runnable to wrapper.
    private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();

    /**
     * @param executor               The Executor to run the tasks on.
     * @param taskQueue              The TaskQueue to add tasks to when they can not be run.
     * @param maxSimultaneousTasks   The maximum number of tasks to run at once.
     */
    public TaskScheduler(Executor executor, TaskQueue<T> taskQueue, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _queue = taskQueue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * The order in which queued tasks come back is set by the TaskQueue's poll. The same instance
     * scheduled twice while running takes one set entry, and the map keeps only the later wrapper.
     */
    public synchronized void schedule(final T task) {
        if (hasCapacityToRun() && !_isPaused) {
            final ListenableFutureTask<Void> wrapper = wrap(task);
            _taskToWrapper.put(task, wrapper);
            _runningTasks.add(task);
            _executor.execute(wrapper);
        } else {
            _queue.add(task);
        }
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Queued tasks are started here until capacity is reached; each completion then starts the next.
            for (int free = _maxSimultaneousTasks - _runningTasks.size(); free > 0; free--) {
                // Example: limit 3, one task running, five queued; free starts at 2, so two tasks
                // start and three stay queued until completions pull them.
                runNextTask();
            }
        }
    }

    public synchronized void pause() {
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    /**
     * Only running tasks have wrappers, so a task that is still queued is unaffected. cancel(true)
     * may interrupt the worker, and the future completes at once, so its listener calls
     * onTaskComplete reentrantly on this thread before cancel returns.
     */
    public synchronized void cancel(final Runnable runnable) {
        final ListenableFuture<Void> task = _taskToWrapper.get(runnable);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Forgets running tasks without stopping them and starts at most one queued task. When a
     * forgotten task later finishes, its listener finds nothing to remove but still calls
     * runNextTask.
     */
    public synchronized void clearRunningTasks() {
        for (T task : _runningTasks) {
            _taskToWrapper.remove(task);
        }
        _runningTasks.clear();
        runNextTask();
    }

    public synchronized Set<T> getRunningTasks() {
        return new LinkedHashSet<T>(_runningTasks);
    }

    /* package */ synchronized boolean hasCapacityToRun() {
        // Example: with a limit of 2 and two tasks running, 2 < 2 is false, so schedule queues the
        // next task.
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    private synchronized void onTaskComplete(final Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        // directExecutor runs the listener on whichever thread completes the future, normally the
        // worker right after the task returns.
        ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        wrapper.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());

        return wrapper;
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            // Takes one task and routes it back through schedule, which puts it back in the queue
            // if no slot is free. While paused, nothing is polled.
            final T runnable = _queue.poll();
            if (runnable != null) {
                schedule(runnable);
            }
        }
    }
}
