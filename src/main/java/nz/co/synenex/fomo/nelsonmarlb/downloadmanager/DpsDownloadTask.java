/*
 * Gives one caller a handle on a possibly shared DpsDownloadRunnable, tracking that caller's own
 * status and passing runnable events to its IDpsDownloadTaskResponse. start, pause, resume and
 * cancel set the status under a per-task lock, then forward to the runnable; the runnable reports
 * back through the package-private on* methods. Started and progress events reach the response
 * only while this task's status is DOWNLOADING.
 */
package nz.co.synenex.fomo.nelsonmarlb.downloadmanager;

import java.io.File;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class DpsDownloadTask {

    private final DpsDownloadRunnable _taskRunnable;
    private final IDpsDownloadTaskResponse _response;
    private DpsDownloadTaskStatus _status;
    private final Object _statusLock = new Object();

    public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse taskResponse) {
        _status = DpsDownloadTaskStatus.UNKNOWN;
        _taskRunnable = taskRunnable;
        // Registers this task with the runnable; release is the matching detach.
        _taskRunnable.attachTask(this);
        _response = taskResponse;
    }

    public File getDownloadToFile() {
        return _taskRunnable.getDownloadToFile();
    }

    public DpsDownloadTaskStatus getStatus() {
        return _status;
    }

    public void start() {
        // Locks on this task's own monitor object, so state changes on one task are serialized.
        synchronized (_statusLock) {
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.start(this);
        }
    }

    public void pause() {
        synchronized (_statusLock) {
            // a cancelled status is unrecoverable
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
            } else {
                _status = DpsDownloadTaskStatus.PAUSED;
                _taskRunnable.pause(this);
            }
        }
    }

    public void resume() {
        synchronized (_statusLock) {
            // a cancelled status is unrecoverable
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
            } else {
                _status = DpsDownloadTaskStatus.DOWNLOADING;
                _taskRunnable.resume(this);
            }
        }
    }

    public void cancel() {
        synchronized (_statusLock) {
            // A second cancel does nothing, so the runnable hears only about the first one.
            if (_status != DpsDownloadTaskStatus.CANCELLED) {
                _status = DpsDownloadTaskStatus.CANCELLED;
                _taskRunnable.cancel(this);
            }
        }
    }

    public void release() {
        // Only detaches; the status stays as it is.
        _taskRunnable.detachTask(this);
    }

    void onTaskRunnableStarted() {
        // only signal events for task that is in a certain state
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskStarted(this);
        }
    }

    void onTaskRunnableProgress(long bytesDownloaded, long bytesTotal) {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskProgress(this, bytesDownloaded, bytesTotal);
        }
    }

    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable throwable) {
        // Unlike the other callbacks, this always applies, replacing any status, CANCELLED
        // included, with the one the runnable reports.
        _status = status;
        _response.onTaskDone(this, _status, throwable);
    }
}
