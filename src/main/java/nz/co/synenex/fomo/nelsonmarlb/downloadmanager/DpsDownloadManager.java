/*
 * Runs downloads on a fixed pool of worker threads and maps each destination path to one
 * DpsDownloadRunnable, so callers asking for the same target file share a runnable, each through
 * its own DpsDownloadTask. createDownload checks the arguments, finds or builds the runnable under
 * this object's lock, and wraps it with the caller's response. resumeTaskRunnable hands a runnable
 * to the pool and records its Future so stopTaskRunnable can cancel it later. cancelTaskRunnable
 * also drops the path entry, so the next request builds a fresh runnable.
 */
package nz.co.synenex.fomo.nelsonmarlb.downloadmanager;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.utils.NameValuePair;

@Singleton
public class DpsDownloadManager {
  private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
  private final BlockingQueue<Runnable> _downloadWorkQueue;
  private final ThreadPoolExecutor _downloadThreadPool;
  /**
   * Destination path (File.toString) to the runnable shared by all tasks for that file; in this
   * class only cancelTaskRunnable removes entries.
   */
  private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
  /**
   * Runnables handed to the pool, with the Future each one got, so they can be cancelled later.
   */
  private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;
  @Inject
  LoggingService _loggingService;
  @Inject
  DpsDownloadRunnableFactory _downloadRunnableFactory;

  @Inject
  public DpsDownloadManager() {
    // Runs first so the injected logging service and runnable factory are set before any other
    // method needs them.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
    // Core and maximum sizes match, so the thread count stays fixed and the zero keep-alive does
    // not apply; the deque is unbounded, so extra work waits in the queue.
    _downloadThreadPool = new ThreadPoolExecutor(34, 34, 0, KEEP_ALIVE_TIME_UNIT,
      _downloadWorkQueue);
    _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
    _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
  }

  public DpsDownloadTask createDownload(URL from, File temp, File to, String checksum,
                                        List<NameValuePair> headers, Entity forEntity,
                                        Collection forParentCollection, boolean isThumbnailDownload, IDpsDownloadTaskResponse taskResponse) {
    // Stays null when a required argument is missing, so callers must check the result.
    DpsDownloadTask result = null;
    String errorMessage = null;

    // Only the first missing argument is reported; checksum, headers, entity and collection are
    // not checked here.
    if (from == null) {
      errorMessage = "url parameter passed to DpsDownloadManager.createDownload is null";
    } else if (temp == null) {
      errorMessage = "temp parameter passed to DpsDownloadManager.createDownload is null";
    } else if (to == null) {
      errorMessage = "destination parameter passed to DpsDownloadManager.createDownload is null";
    } else if (taskResponse == null) {
      errorMessage = "response parameter passed to DpsDownloadManager.createDownload is null";
    }

    if (errorMessage != null) {
      DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);

      _loggingService.createLogBuilder()
        .setClientEvent(LoggingService.ClientEvent.DownloadError)
        .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
        .setMessage(errorMessage)
        .send();
    } else {
      // ensures that duplicate runnables aren't created unnecessarily.
      DpsDownloadRunnable taskRunnable = null;
      // Lookup and insert share one lock; otherwise two callers for the same path could each
      // create and store their own runnable.
      synchronized (this) {
        // Two requests for the same path share one key and one runnable, but different path
        // strings naming the same file get separate runnables.
        String key = to.toString();
        taskRunnable = _currentRunnableMap.get(key);
        if (taskRunnable == null) {
          taskRunnable = _downloadRunnableFactory.createRunnable(this, from, temp, to, checksum,  headers, forEntity, forParentCollection, isThumbnailDownload);
          DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", taskRunnable.hashCode());
          _currentRunnableMap.put(key, taskRunnable);
        }
      }
      // Each call gets its own task even when the runnable is shared.
      result = new DpsDownloadTask(taskRunnable, taskResponse);
      DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)",
        result.hashCode(), taskRunnable.hashCode());
    }

    return result;
  }

  void resumeTaskRunnable(DpsDownloadRunnable taskRunnable) {
    synchronized (this) {
      // resumed task runnables go back into the thread pool
      Future<?> future = _downloadThreadPool.submit(taskRunnable);

      // add it back into the map of submitted runnables.
      _submittedRunnableMap.put(taskRunnable, future);
    }
  }

  void stopTaskRunnable(DpsDownloadRunnable taskRunnable) {
    synchronized (this) {

      // a runnable can only be stopped if it has already been submitted
      Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);
      // Nothing happens for a runnable that was never submitted or was already stopped, so
      // repeated stops do nothing.
      if (taskFuture != null) {

        // remove from the dictionary of submitted runnables
        _submittedRunnableMap.remove(taskRunnable);

        if (!taskFuture.isDone() && !taskFuture.isCancelled()) {
          DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());

          // Passing true interrupts the worker thread if the runnable is already running.
          taskFuture.cancel(true);

          // remove from the work queue of the thread pool executor
          _downloadThreadPool.remove(taskRunnable);
        }
      }
    }
  }

  void cancelTaskRunnable(DpsDownloadRunnable taskRunnable) {
    synchronized (this) {
      // Dropping the path entry first makes the next createDownload for this file build a new
      // runnable; the nested stop takes the same reentrant lock again.
      String key = taskRunnable.getDownloadToFile().toString();
      _currentRunnableMap.remove(key);
      stopTaskRunnable(taskRunnable);
    }
  }
}
