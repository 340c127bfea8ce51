/*
 * Gives renderers one shared, prioritized asynchronous render path built around the abstract
 * render method. renderAsync wraps render in a future task and hands it to the scheduler at the
 * current load priority. Later calls get the same in-flight task until it finishes, fails or is
 * cancelled, and then the stored task is cleared. setLoadPriority must be called before the first
 * renderAsync, and it reschedules a pending task at the new priority. All methods that touch the
 * stored task are synchronized on the renderer, and subclasses override the no-op setters as
 * needed.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HorizontalJustification;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ScalingBehavior;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VerticalJustification;
import nz.co.synenex.fomo.nelsonmarlb.image.RefCountedBitmap;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Custom renderer base class with a bit of boilerplate code.
 */
public abstract class AbstractRenderer {

    // region members........................................................................................................

    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;

    /**
     * Null until setLoadPriority is called; renderAsync refuses to run while it is still null.
     */
    private LoadPriority _loadPriority = null;
    /**
     * Holds the task that is currently scheduled or running, so repeated requests share one
     * render; it is cleared on completion, failure or cancel.
     */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    //  endregion

    // region constructor....................................................................................................

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    //  endregion

    // region public methods.................................................................................................

    @SuppressWarnings("ConstantConditions")
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {

        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> task;

        // While a render is already pending, the caller's callback is attached to that task
        // instead of starting a second render.
        if (_renderTask != null) {

            task = _renderTask;

            if (callback != null) {
                Futures.addCallback(task, callback, MoreExecutors.directExecutor());
            }

        } else {

            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {

                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });

            // Clears the stored task when it ends; cancellation also reaches onFailure, so a
            // cancelled task is cleared as well.
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {

                @Override
                public void onFailure(Throwable throwable) {
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap bitmap) {
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());

            if (callback != null) {
                Futures.addCallback(task, callback, MoreExecutors.directExecutor());
            }

            // Because clearRenderTask is synchronized, a task that finishes on another thread
            // cannot clear the field until this method has stored it and returned.
            _taskScheduler.schedule(task, _loadPriority);

            _renderTask = task;
        }

        return task;
    }

    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        // Only a real change reschedules, so setting the same priority again does nothing.
        if (loadPriority != _loadPriority) {
            if (_renderTask != null) {
                _taskScheduler.schedule(_renderTask, loadPriority);
            }
            _loadPriority = loadPriority;
        }
    }

    public synchronized void cancel() {
        if (_renderTask != null) {
            // Passes true, so a render already running is interrupted rather than left to finish.
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    /** Implemented by derived classes to produce the rendered bitmap. */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    /**
     * Defaults to false, and the setters below do nothing until a subclass overrides them.
     */
    public boolean isViewportScalable() {
        return false;
    }

    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {}

    public void setViewport(Rect viewport) {}

    public Rect getViewport() {
        return null;
    }

    public void setContentDeclaredSize(Dimension size) {}

    public void setScalingBehavior(ScalingBehavior scaleBehaviorX) {}

    public void unload() {}

    public void setWindowSize(Dimension windowSize) {}

    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {}

    public void setVerticalJustification(VerticalJustification verticalJustification) {}

    //  endregion

    // region private methods..........................................................................................................

    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    //  endregion
}
