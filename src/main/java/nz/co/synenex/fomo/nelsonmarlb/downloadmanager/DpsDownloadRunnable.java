/*
 * Fetches one URL over OkHttp with entitlement token headers and extra headers, writing to a temp
 * file while hashing with MD5. The checksum is then checked and the file moved to its destination.
 * The download manager runs it, and the tasks attached to it start, resume, pause, cancel or
 * detach through it. A generation counter, raised on each submission and stop, lets a run that was
 * stopped or replaced return quietly without reporting.
 */
package nz.co.synenex.fomo.nelsonmarlb.downloadmanager;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EdgeAuthToken;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NameValuePair;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file into its temp file, checks its md5 and moves it to its destination. Several
 * tasks can share it: it runs while at least one of them is started or resumed, and stops when the
 * last one pauses, cancels or is released. Task callbacks are never made while this object is
 * locked.
 */
public class DpsDownloadRunnable implements Runnable {
  /**
   * Reads are done 16 * 1024 = 16384 bytes at a time, and progress is reported after each read.
   */
  private static final int BUFFER_SIZE = 16 * 1024;

  @Inject
  EntitlementHelper _entitlementHelper;
  @Inject
  HttpUtils _httpUtils;
  @Inject
  FileUtils _fileUtils;
  @Inject
  LoggingService _loggingService;

  private final DpsDownloadManager _downloadManager;
  private final URL _from;
  private final File _temp;
  private final File _to;
  private final String _checksum;
  private final List<NameValuePair> _headers;
  private final Entity _forEntity;
  private final Collection _forParentCollection;
  private final boolean _isThumbnailDownload;

  /**
   * Guarded by this object's monitor. A task is active from start or resume until it pauses,
   * cancels, is released or hears that the download ended.
   */
  private final Set<DpsDownloadTask> _attachedTasks = new HashSet<DpsDownloadTask>();
  /**
   * A subset of the attached tasks; only these hear started, progress and done from run.
   */
  private final Set<DpsDownloadTask> _activeTasks = new HashSet<DpsDownloadTask>();
  /**
   * True from the submission to the manager until the run ends, is stopped or is cancelled; it
   * stops a second activation from submitting again.
   */
  private boolean _isSubmitted = false;
  /**
   * Counts submissions, so a run that was stopped and superseded reports nothing.
   */
  private int _generation = 0;

  public DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String checksum,
                             List<NameValuePair> headers, Entity forEntity, Collection forParentCollection,
                             boolean isThumbnailDownload) {
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _downloadManager = downloadManager;
    _from = from;
    _temp = temp;
    _to = to;
    _checksum = checksum;
    _headers = headers;
    _forEntity = forEntity;
    _forParentCollection = forParentCollection;
    _isThumbnailDownload = isThumbnailDownload;
  }

  public File getDownloadToFile() {
    return _to;
  }

  synchronized void attachTask(DpsDownloadTask task) {
    _attachedTasks.add(task);
  }

  /**
   * Stops the download only if this task was active and was the last active one; detaching an
   * inactive task changes nothing else.
   */
  void detachTask(DpsDownloadTask task) {
    boolean stop;
    synchronized (this) {
      _attachedTasks.remove(task);
      stop = _activeTasks.remove(task) && _activeTasks.isEmpty();
    }
    if (stop) {
      stopDownload();
    }
  }

  void start(DpsDownloadTask task) {
    activate(task);
  }

  void resume(DpsDownloadTask task) {
    activate(task);
  }

  /**
   * As with detach, the download stops only when the last active task pauses. The decision is made
   * under the lock and the manager is called after the lock is released.
   */
  void pause(DpsDownloadTask task) {
    boolean stop;
    synchronized (this) {
      stop = _activeTasks.remove(task) && _activeTasks.isEmpty();
    }
    if (stop) {
      stopDownload();
    }
  }

  /**
   * The task hears CANCELLED. Once no task is left the runnable is dropped from the manager, so
   * the next request for this file starts afresh.
   */
  void cancel(DpsDownloadTask task) {
    boolean drop;
    synchronized (this) {
      _activeTasks.remove(task);
      _attachedTasks.remove(task);
      // Once no active task remains, the generation moves on so a run still in progress ends
      // without reporting.
      drop = _activeTasks.isEmpty();
      if (drop) {
        _isSubmitted = false;
        _generation++;
      }
    }
    task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
    if (drop) {
      _downloadManager.cancelTaskRunnable(this);
    }
  }

  /**
   * Submits to the manager only on the first activation since the last stop, so several tasks
   * share one run. The raised generation marks the new run as the current one.
   */
  private void activate(DpsDownloadTask task) {
    boolean submit = false;
    synchronized (this) {
      _attachedTasks.add(task);
      _activeTasks.add(task);
      if (!_isSubmitted) {
        _isSubmitted = true;
        _generation++;
        submit = true;
      }
    }
    if (submit) {
      _downloadManager.resumeTaskRunnable(this);
    }
  }

  /**
   * Raising the generation makes the running loop see itself as stale at its next read and return
   * false.
   */
  private void stopDownload() {
    synchronized (this) {
      _isSubmitted = false;
      _generation++;
    }
    _downloadManager.stopTaskRunnable(this);
  }

  private synchronized boolean isCurrent(int generation) {
    return generation == _generation;
  }

  private synchronized List<DpsDownloadTask> getActiveTasks() {
    return new ArrayList<DpsDownloadTask>(_activeTasks);
  }

  /**
   * Example: activation sets generation 1, and run takes 1. The last task pauses, which raises it
   * to 2, so the loop returns false and run ends without reporting. A resume then raises it to 3
   * and submits a fresh run.
   */
  @Override
  public void run() {
    final int generation;
    synchronized (this) {
      generation = _generation;
    }

    // Started goes to a copy of the active set, taken under the lock, so the callbacks run without
    // holding it.
    for (DpsDownloadTask task : getActiveTasks()) {
      task.onTaskRunnableStarted();
    }

    DpsDownloadTaskStatus status;
    Throwable throwable = null;
    try {
      // An existing destination file counts as success without any network request.
      if (_to.exists() || download(generation)) {
        status = DpsDownloadTaskStatus.SUCCEEDED;
      } else {
        // Stopped by the last pause; the tasks that resume start it again.
        return;
      }
    } catch (Exception e) {
      // Failures of a run that has been stopped or replaced are not reported, since the newer run
      // or the cancel speaks for the tasks.
      if (!isCurrent(generation)) {
        return;
      }
      DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Download of %s failed", _from);
      status = DpsDownloadTaskStatus.FAILED;
      throwable = e;
    }

    final List<DpsDownloadTask> tasks;
    synchronized (this) {
      // Only the current run may report. It empties the active set and clears the submitted flag,
      // so a later start submits again; attached tasks stay attached.
      if (generation != _generation) {
        return;
      }
      tasks = new ArrayList<DpsDownloadTask>(_activeTasks);
      _activeTasks.clear();
      _isSubmitted = false;
    }
    for (DpsDownloadTask task : tasks) {
      task.onTaskRunnableDone(status, throwable);
    }
  }

  /**
   * Returns false when the download was stopped before it finished.
   */
  private boolean download(int generation) throws IOException, DistributionException, NoSuchAlgorithmException {
    // Thumbnails use the thumbnail token; other content uses a content token, which also takes the
    // parent collection into account.
    final String url = _from.toString();
    final EdgeAuthToken token = _isThumbnailDownload
        ? _entitlementHelper.fetchThumbnailEdgeAuthToken(_forEntity)
        : _entitlementHelper.fetchContentEdgeAuthToken(_forEntity, _forParentCollection);

    final Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
    if (token != null) {
      _httpUtils.setHeaders(requestBuilder, token.getHeaders());
    }
    // The extra headers are set after the token headers.
    if (_headers != null) {
      _httpUtils.setHeaders(requestBuilder, _headers);
    }

    final Response response = _httpUtils.getHttpClient().newCall(requestBuilder.url(url).build()).execute();
    final ResponseBody body = response.body();
    try {
      // A failed response throws DistributionException. A 404 maps to NOT_FOUND and every other
      // failure to BAD_RESPONSE, and both carry the URL and status code.
      if (!response.isSuccessful() || body == null) {
        // A rejected token is dropped so the next attempt fetches a new one.
        if (token != null && (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN)) {
          token.invalidate();
        }
        throw new DistributionException(response.code() == HttpURLConnection.HTTP_NOT_FOUND ? ViewerExceptionCode.NOT_FOUND : ViewerExceptionCode.BAD_RESPONSE,
            "Download failed. ", null, url, response.code());
      }

      // With no checksum there is no digest, and the file moves without a check.
      final MessageDigest digest = _checksum == null ? null : MessageDigest.getInstance("MD5");
      // OkHttp gives -1 when the length is unknown; that value goes to the tasks as the total.
      final long total = body.contentLength();
      long downloaded = 0;

      // Any earlier temp file is deleted so the new bytes start from an empty file.
      _temp.getParentFile().mkdirs();
      _fileUtils.deleteFile(_temp);
      final InputStream in = body.byteStream();
      final OutputStream out = _fileUtils.createFileOutputStream(_temp);
      try {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
          // Checked before each write, so a stopped run writes nothing more; the temp file is left
          // as far as it got.
          if (!isCurrent(generation) || Thread.currentThread().isInterrupted()) {
            return false;
          }
          out.write(buffer, 0, count);
          if (digest != null) {
            digest.update(buffer, 0, count);
          }
          downloaded += count;
          for (DpsDownloadTask task : getActiveTasks()) {
            task.onTaskRunnableProgress(downloaded, total);
          }
        }
      } catch (InterruptedIOException e) {
        // An interrupted read counts as a stop only when the run is stale; otherwise it propagates
        // and is reported as FAILED.
        if (!isCurrent(generation)) {
          return false;
        }
        throw e;
      } finally {
        out.close();
      }

      // On a mismatch the temp file is deleted and a DownloadError log with reason MD5Mismatch is
      // sent. The IOException that follows makes run report FAILED.
      if (digest != null && !matchesChecksum(digest.digest())) {
        _fileUtils.deleteFile(_temp);
        _loggingService.createLogBuilder()
            .setEntityId(_forEntity == null ? null : _forEntity.getId())
            .setClientEvent(LoggingService.ClientEvent.DownloadError)
            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5Mismatch)
            .setMessage("MD5 mismatch for " + url)
            .send();
        throw new IOException("MD5 mismatch for " + url);
      }

      // Creates the destination's parent directories before the move.
      _to.getParentFile().mkdirs();
      _fileUtils.moveFile(_temp, _to);
      DpsLog.v(DpsLogCategory.DOWNLOAD, "Downloaded %d bytes to %s", downloaded, _to);
      return true;
    } finally {
      // The body is closed on every path, including failures, stops and checksum errors.
      if (body != null) {
        body.close();
      }
    }
  }

  /**
   * Manifests give the md5 either as hex or as base64.
   */
  private boolean matchesChecksum(byte[] md5) {
    // An MD5 digest is 16 bytes, so it becomes 32 hex characters. Each byte gives two digits, and
    // negative bytes format as their unsigned value.
    final StringBuilder hex = new StringBuilder();
    for (byte b : md5) {
      hex.append(String.format("%02x", b));
    }
    // Hex is compared ignoring case; base64 without line wrapping is 24 characters and is compared
    // exactly.
    return _checksum.equalsIgnoreCase(hex.toString())
        || _checksum.equals(Base64.encodeToString(md5, Base64.NO_WRAP));
  }
}
