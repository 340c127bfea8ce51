/*
 * Lifecycle states of a download task, each carrying the display text that toString returns, as
 * used in the task's log messages.
 */
package nz.co.synenex.fomo.nelsonmarlb.downloadmanager;

public enum DpsDownloadTaskStatus {
  UNKNOWN("Unknown"),
  DOWNLOADING("Downloading"),
  PAUSED("Paused"),
  SUCCEEDED("Succeeded"),
  FAILED("Failed"),
  CANCELLED("Cancelled")
  ;

  private final String _text;

  DpsDownloadTaskStatus(String text) {
    _text = text;
  }

  @Override
  public String toString() {
    return _text;
  }
}
