/*
 * Caps how many Runnables run at once on an Executor, queuing the rest in arrival order and
 * starting the oldest queued one whenever a running task finishes or is cancelled. schedule either
 * starts a task, wrapped in a ListenableFutureTask whose completion listener calls onTaskComplete,
 * or queues it. Running tasks are tracked in _runningTasks and _runnableToWrapper, both keyed by
 * the caller's Runnable. Each task keeps an id and event type so groups of queued and running work
 * can be cancelled together. All shared state is guarded by the instance lock, which the
 * completion listener also takes.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

class OverlayActionTaskScheduler {

    private final static class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        /**
         * Passing true interrupts a task that is already running; a task still waiting in the
         * executor is marked cancelled and its Runnable never runs.
         */
        void cancel() {
            task.cancel(true);
        }
    }

    private final static class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    /**
     * Unbounded, so offer normally succeeds; entries leave through runNextTask or the cancel
     * methods.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
    private final Set<Runnable> _runningTasks = new LinkedHashSet<>();

    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    private boolean _isPaused = false;

    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {

        // With a limit of zero nothing could ever start, and every scheduled task would stay
        // queued forever.
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }

        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event) {

        // Example with a limit of 2: the first two calls start at once, and a third is queued
        // until either of them completes.
        if (hasCapacityToRun() && !_isPaused) {

            Wrapper wrapper = wrap(runnable, id, event);

            // May as well map it here.
            _runnableToWrapper.put(runnable, wrapper);

            _runningTasks.add(runnable);

            // The future task, not the raw Runnable, is executed so the completion listener fires
            // whether the Runnable returns, throws or is cancelled.
            _executor.execute(wrapper.task);
        } else {

            if (!_queue.offer(new QueuedRunnable(runnable, id, event))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        }
    }

    public synchronized void cancelTasksById(String id) {

        // Queued matches are dropped before running ones are cancelled, because each cancel frees
        // a slot and at once starts the next queued task, which could otherwise be a matching one.
        Iterator<QueuedRunnable> iterator = _queue.iterator();

        while (iterator.hasNext()) {
            QueuedRunnable queuedRunnable = iterator.next();

            if (queuedRunnable.id.equals(id)) {
                iterator.remove();
            }
        }

        // A copy is iterated because a cancel can start a queued task, which adds it to
        // _runningTasks during the loop.
        Iterator<Runnable> runningIterator = new ArrayList<>(_runningTasks).iterator();

        while (runningIterator.hasNext()) {
            Runnable runnable = runningIterator.next();

            Wrapper wrapper =_runnableToWrapper.get(runnable);

            if (wrapper != null && wrapper.id.equals(id)) {
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);

                // Cancelling runs the completion listener synchronously, which
                // touches these collections, so the entry is removed first.
                wrapper.cancel();
            }
        }
    }

    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {

        Iterator<QueuedRunnable> iterator = _queue.iterator();

        while (iterator.hasNext()) {
            QueuedRunnable queuedRunnable = iterator.next();

            if (queuedRunnable.id.equals(id) && queuedRunnable.event == event) {
                iterator.remove();
            }
        }

        Iterator<Runnable> runningIterator = new ArrayList<>(_runningTasks).iterator();

        while (runningIterator.hasNext()) {
            Runnable runnable = runningIterator.next();

            Wrapper wrapper =_runnableToWrapper.get(runnable);

            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);

                // Cancelling runs the completion listener synchronously, which
                // touches these collections, so the entry is removed first.
                wrapper.cancel();
            }
        }
    }

    /**
     * The queue is cleared first, so the completion listeners fired by each cancel find nothing to
     * start.
     */
    public synchronized void cancelAll() {

        _queue.clear();

        Iterator<Runnable> iterator = _runningTasks.iterator();

        while (iterator.hasNext()) {
            Wrapper wrapper = _runnableToWrapper.get(iterator.next());
            // Removing through the iterator before cancelling means the listener's own remove
            // finds nothing, so the set is not changed structurally under the loop.
            iterator.remove();

            if (wrapper != null) {
                wrapper.cancel();
            }
        }

        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs on whichever thread completes the future: the executor thread after the Runnable ends,
     * or the thread calling cancel. The removal frees one slot for runNextTask to fill.
     */
    private synchronized void onTaskComplete(Runnable runnable, String id) {
        _runnableToWrapper.remove(runnable);
        _runningTasks.remove(runnable);

        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable runnable, final String id, final OnEventOverlayBinding.Type event) {

        ListenableFutureTask<Void> task = ListenableFutureTask.create(runnable, null);

        // With directExecutor, the listener runs inline on the completing thread, so the slot is
        // released before run or cancel returns.
        task.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(runnable, id);
            }
        }, MoreExecutors.directExecutor());

        return new Wrapper(task, id, event);
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            // Takes the oldest queued entry and passes it to schedule, which starts it in the slot
            // just freed; an empty queue leaves the slot idle.
            QueuedRunnable runnable = _queue.poll();

            if (runnable != null) {
                schedule(runnable.runnable, runnable.id, runnable.event);
            }
        }
    }
}
