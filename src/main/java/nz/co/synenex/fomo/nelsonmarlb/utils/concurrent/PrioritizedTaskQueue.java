package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A TaskQueue based on a priority queue.
 *
 * @param <T> The type of task.
 */
public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T> {

    private static final long serialVersionUID = 6380105380615106434L;

    /**
     * The comparator decides which queued task is polled first; equal tasks come out in no
     * guaranteed order.
     */
    public PrioritizedTaskQueue(int priorityQueueInitialCapacity, Comparator<Runnable> priorityComparator) {
        super(priorityQueueInitialCapacity, priorityComparator);
    }

}
