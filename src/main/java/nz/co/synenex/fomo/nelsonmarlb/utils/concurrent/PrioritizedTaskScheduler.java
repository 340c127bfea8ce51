package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A TaskScheduler whose waiting tasks run in priority order, lowest priority value first.
 * Scheduling a task that is still waiting again only changes its priority; scheduling a task that
 * is already running does nothing.
 *
 * @param <P> The priority type.
 * @param <T> The type of task.
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>, T extends Runnable> {

    private static final int INITIAL_QUEUE_CAPACITY = 11;

    /**
     * Priorities of the waiting tasks only; an entry is dropped when its task leaves the queue.
     */
    private final Map<Runnable, P> _priorities = new ConcurrentHashMap<Runnable, P>();
    private final PrioritizedTaskQueue<T> _queue;
    private final TaskScheduler<T> _scheduler;

    /**
     * @param executor             The Executor to run the tasks on.
     * @param maxSimultaneousTasks The maximum number of tasks to run at once.
     */
    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        _queue = new PrioritizedTaskQueue<T>(INITIAL_QUEUE_CAPACITY, new Comparator<Runnable>() {
            @Override
            public int compare(Runnable lhs, Runnable rhs) {
                // Priorities are looked up at compare time. A waiting task's priority must
                // therefore never change while the task is in the queue; schedule takes the task
                // out first.
                final P lhsPriority = _priorities.get(lhs);
                final P rhsPriority = _priorities.get(rhs);
                // A task without a priority sorts after every task that has one.
                if (lhsPriority == null || rhsPriority == null) {
                    return lhsPriority == rhsPriority ? 0 : (lhsPriority == null ? 1 : -1);
                }
                return lhsPriority.compareTo(rhsPriority);
            }
        }) {
            private static final long serialVersionUID = 1L;

            @Override
            public T poll() {
                final T task = super.poll();
                if (task != null) {
                    // A task taken out to run loses its priority entry, so the map holds only
                    // waiting tasks and does not keep finished ones reachable.
                    _priorities.remove(task);
                }
                return task;
            }
        };
        _scheduler = new TaskScheduler<T>(executor, _queue, maxSimultaneousTasks);
    }

    /**
     * Synchronized so that the remove and re-add and the running check are not interleaved with
     * another schedule call for the same task.
     */
    public synchronized void schedule(final T task, final P priority) {
        // A waiting task is taken out and put back so the queue orders it by its new priority.
        if (_queue.remove(task)) {
            // The new priority is stored while the task is out of the queue, so the queue never
            // holds the task under a priority it has not ordered it by.
            _priorities.put(task, priority);
            _queue.add(task);
            return;
        }

        // A running task is neither queued a second time nor given a new priority.
        if (_scheduler.getRunningTasks().contains(task)) {
            return;
        }

        // Stored before scheduling so that the comparator finds the priority if the task is
        // queued.
        _priorities.put(task, priority);
        _scheduler.schedule(task);
        if (!_queue.contains(task)) {
            // It started at once, so no ordering is needed for it.
            _priorities.remove(task);
        }
    }
}
