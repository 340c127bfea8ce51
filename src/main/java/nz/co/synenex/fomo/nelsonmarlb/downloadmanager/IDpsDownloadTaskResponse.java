/*
 * Callbacks through which a DpsDownloadTask reports its start, progress and final status to its
 * owner.
 */
package nz.co.synenex.fomo.nelsonmarlb.downloadmanager;

public interface IDpsDownloadTaskResponse {
  void onTaskStarted(DpsDownloadTask task);
  void onTaskProgress(DpsDownloadTask task, long currentBytes, long totalBytes);
  void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable cause);
}
