/*
 * Downloads a set of files into a destination directory through a download manager and finishes
 * once every started download has succeeded. Subclasses queue files in startDownloads through
 * prepareAndStartDownload, which puts each file in a prepared map (created, not started) or a
 * pending map (started). Callbacks from the download manager move files into the completed set,
 * pause the other tasks on failure, and count down a latch that doWork waits on. The maps are read
 * and changed under this operation's monitor, the same lock taken by doWork, cancel, pause, resume
 * and the callbacks. After the wait, doWork updates the purge manager and calls the subclass's
 * success or failure hook.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTask;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTaskStatus;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.IDpsDownloadTaskResponse;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public abstract class FileListDownloadOperation extends
		Operation<OperationProgress> {
	/**
	 * Gets the latest byte count for one file on each progress callback, and the full length of
	 * files already on disk.
	 */
	public static interface DownloadTaskProgressListener {
		void onTaskProgressChanged(
				Operation<OperationProgress> operation, File file,
				long progress);
	}

	/**
	 * Keyed by destination file. A success for a prepared file marks it completed but does not
	 * count down the latch, because the latch is sized from the pending map.
	 */
	protected final HashMap<File, DpsDownloadTask> _preparedDownloads = new HashMap<File, DpsDownloadTask>();
	protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();
	/**
	 * Maps each created task to its source path. Entries are removed only when a task succeeds.
	 */
	protected final HashMap<DpsDownloadTask, String> _taskToSourceMap = new HashMap<DpsDownloadTask, String>();
	/**
	 * Stops a file that already finished in this operation from being requested again.
	 */
	private final HashSet<File> _completedDownloads = new HashSet<File>();
	private final File _rootTempDir;

	private final File _rootDestinationDir;

	private final DpsDownloadManager _downloadManager;

	/**
	 * Stays null until doWork sizes it, so the callbacks check for null before counting down.
	 */
	private volatile CountDownLatch _downloadLatch = null;
	private volatile Thread _workerThread = null;

	protected final ThreadUtils _threadUtils;

	protected final BackgroundExecutor _executor;

	protected final SettingsService _settingsService;

	private final DownloadTaskProgressListener _progressListener;

	@Inject
	PurgeManager _purgeManager;

	@Inject
	FileUtils _fileUtils;

	/**
	 * Set by any progress callback. The finally block in doWork updates the purge manager only if
	 * it is true.
	 */
	protected boolean _receivedDownloadProgress = false;

	public FileListDownloadOperation(boolean isStateChanging,
			File rootTempDir, File rootDestinationDir,
			DownloadTaskProgressListener listener,
			DpsDownloadManager downloadManager, ThreadUtils threadUtils,
			BackgroundExecutor executor, SettingsService settingsService) {
		super(isStateChanging);
		_isPausable = true;
		_isCancelable = true;
		_rootTempDir = rootTempDir;
		_rootDestinationDir = rootDestinationDir;
		_downloadManager = downloadManager;
		_threadUtils = threadUtils;
		_executor = executor;
		_settingsService = settingsService;
		_progressListener = listener;
	}

	/**
	 * The callbacks may come from threads other than the worker, so every change to the maps is
	 * made while holding the operation's monitor.
	 */
	private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
		@Override
		public void onTaskStarted(DpsDownloadTask task) {
			DpsLog.v(DpsLogCategory.DOWNLOAD,
					"Started download of file. file:%s",
					task.getDownloadToFile());
		}

		@Override
		public void onTaskProgress(DpsDownloadTask task,
				long bytesDownloaded, long bytesTotal) {
			_receivedDownloadProgress = true;
			if (_progress != null) {
				((FileListDownloadProgress) _progress).setBytesDownloaded(task
						.getDownloadToFile(), bytesDownloaded);

				updateProgress(_progress);
			}

			if (_progressListener != null) {
				_progressListener.onTaskProgressChanged(
						FileListDownloadOperation.this,
						task.getDownloadToFile(), bytesDownloaded);
			}
		}

		@Override
		public void onTaskDone(DpsDownloadTask task,
				DpsDownloadTaskStatus status, Throwable throwable) {
			boolean countDown = false;
			switch (status) {

			case SUCCEEDED:
				DpsLog.v(DpsLogCategory.DOWNLOAD,
						"Completed download of file: %s",
						task.getDownloadToFile());

				synchronized (FileListDownloadOperation.this) {
					_taskToSourceMap.remove(task);
					File file = task.getDownloadToFile();
					// Only a file that was pending counts down the latch.
					if (_preparedDownloads.remove(file) != null) {
						_completedDownloads.add(file);
					} else if (_pendingDownloads.remove(file) != null) {
						_completedDownloads.add(file);
						countDown = true;
					}
				}

				onDownloadTaskSuccess(task);

				break;

			case PAUSED:
				DpsLog.v(DpsLogCategory.DOWNLOAD,
						"Paused download of file: %s",
						task.getDownloadToFile());

				break;

			case CANCELLED:
				DpsLog.v(DpsLogCategory.DOWNLOAD,
						"Cancelled download of file: %s",
						task.getDownloadToFile());

				break;

			case FAILED:
				DpsLog.w(DpsLogCategory.DOWNLOAD,
						"Failed download of file: %s",
						task.getDownloadToFile());

				// State is set to FAILED before the worker is interrupted, so doWork's interrupt
				// handler sees FAILED and calls onOperationFailure.
				setState(OperationState.FAILED, throwable);

				synchronized (FileListDownloadOperation.this) {
					File file = task.getDownloadToFile();
					if (_preparedDownloads.remove(file) == null) {
						_pendingDownloads.remove(file);
					}

					for (DpsDownloadTask otherTask : _preparedDownloads
							.values()) {
						otherTask.pause();
					}

					for (DpsDownloadTask otherTask : _pendingDownloads
							.values()) {
						otherTask.pause();
					}

					if (_workerThread != null) {
						_workerThread.interrupt();
						_workerThread = null;
					}
				}

				break;
			}

			// Tasks are released only in terminal states. A PAUSED task is kept so that resume can
			// restart it.
			switch (status) {
			case SUCCEEDED:
			case CANCELLED:
			case FAILED:
				task.release();
				break;
			}

			if (countDown && _downloadLatch != null)
				_downloadLatch.countDown();
		}
	};

	protected abstract boolean shouldDownload(String source);

	@Override
	public void doWork() throws Throwable {
		try {
			// Holding the monitor stops callbacks from changing the pending map between
			// startDownloads and sizing the latch. With 3 pending files the latch starts at 3 and
			// await returns after 3 successes. If nothing was queued the count is 0 and await
			// returns at once.
			synchronized (this) {
				checkForInterruption();

				// Recorded so that cancel and a failed download can interrupt the wait below.
				_workerThread = Thread.currentThread();
				startDownloads();
				_downloadLatch = new CountDownLatch(_pendingDownloads
						.size());

				updateProgress(getOperationProgress(_pendingDownloads));
			}

			try {
				_downloadLatch.await();
			} catch (InterruptedException e) {
				// Expected: cancel() and failed downloads interrupt the
				// worker thread; a failed download still gets the failure
				// callback, while a cancel gets neither callback.
				if (getState() == OperationState.FAILED)
					onOperationFailure();
				return;
			}
		} catch (Throwable e) {
			// Any throwable, including one from startDownloads, reaches the failure hook before it
			// is rethrown.
			onOperationFailure();
			throw e;
		} finally {
			// Runs on every exit, including the early return after an interrupt.
			if (_receivedDownloadProgress) {
				_purgeManager
						.updatePurgeableSize(getPurgeable());

				if (isStateChanging())
					_purgeManager.updateLastAccessedTime(
							getPurgeable(), _key);
			}

			// A failure caused by an IOException while free space is below the fixed threshold is
			// reported to the purge manager as a full disk.
			if (getThrowable() instanceof IOException
					&& _fileUtils.getAvailableSpaceOnSdCard() < 30000000)
				_purgeManager.onDiskFullFailure();
		}

		// Reached only when the wait ended normally. ACTIVE and COMPLETED both count as success.
		switch (getState()) {
			case ACTIVE:
			case COMPLETED:
				onOperationSuccess();
				break;

			case FAILED:
				onOperationFailure();
				break;
		}
	}

	@Override
	public boolean cancel() {
		synchronized (this) {
			// Tasks are paused and the worker is interrupted only when the base class accepts the
			// cancel.
			if (super.cancel()) {
				for (DpsDownloadTask task : _preparedDownloads
						.values()) {
					task.pause();
				}

				for (DpsDownloadTask task : _pendingDownloads
						.values()) {
					task.pause();
				}

				if (_workerThread != null) {
					_workerThread.interrupt();
					_workerThread = null;
				}

				return true;
			}

			return false;
		}
	}

	@Override
	public boolean pause() {
		synchronized (this) {
			// Only tasks in the pending map are paused here. Prepared tasks are left as they are.
			if (super.pause()) {
				for (DpsDownloadTask task : _pendingDownloads
						.values()) {
					DpsLog.v(DpsLogCategory.DOWNLOAD,
							"Pausing download task. file:%s",
							task.getDownloadToFile());
					task.pause();
				}

				return true;
			}

			return false;
		}
	}

	@Override
	public boolean resume() {
		synchronized (this) {
			if (super.resume()) {
				for (DpsDownloadTask task : _pendingDownloads
						.values()) {
					DpsLog.v(DpsLogCategory.DOWNLOAD,
							"Resuming download task. file:%s",
							task.getDownloadToFile());
					task.resume();
				}

				return true;
			}

			return false;
		}
	}

	protected abstract void startDownloads() throws Exception;

	/**
	 * Gets the pending map as it stands right after startDownloads.
	 */
	protected abstract OperationProgress getOperationProgress(
			HashMap<File, DpsDownloadTask> pendingDownloads);
	protected abstract void onOperationFailure();
	protected abstract void onOperationSuccess() throws Throwable;
	protected abstract Purgeable getPurgeable();

	/**
	 * Called after the maps are updated and outside the lock, so an override may call back into
	 * this operation.
	 */
	protected void onDownloadTaskSuccess(DpsDownloadTask task) {
	}

	protected final DpsDownloadTask prepareAndStartDownload(
			String manifestDownloadUrl, String source, String md5,
			boolean start, Entity entity, Collection parentCollection,
			boolean isThumbnailDownload) throws IOException {
		DpsDownloadTask task = null;

		// Returns null without a task when the subclass rejects the source. Otherwise the full URL
		// is built by the settings service from the manifest URL and the source.
		if (shouldDownload(source)) {
			String fullDownloadUrl = _settingsService.createDeliveryUrl(
					manifestDownloadUrl, source);
			task = prepareAndStartDownload(fullDownloadUrl, _rootTempDir,
					_rootDestinationDir, source, md5, start, entity,
					parentCollection, isThumbnailDownload);
		}

		return task;
	}

	protected final DpsDownloadTask prepareAndStartDownload(
			String fullDownloadUrl, File rootTempDir,
			File rootDestinationDir, String source, String md5,
			boolean start, Entity entity, Collection parentCollection,
			boolean isThumbnailDownload) throws MalformedURLException {
		DpsDownloadTask task = null;
		// A null source gives a null task.
		if (source == null) {
			return task;
		}

		File destinationFile = new File(rootDestinationDir, source);
		// Checks the temp path and the destination path against their own roots, so a source such
		// as "../x" that leaves either root is skipped and null is returned.
		if (!isWithinDirectory(rootDestinationDir, destinationFile)
				|| !isWithinDirectory(rootTempDir,
						new File(rootTempDir, source))) {
			DpsLog.w(DpsLogCategory.DOWNLOAD,
					"Not downloading file. Path is outside the target directory: %s",
					source);
			return task;
		}

		// A file that already exists counts as fully downloaded. Its length is reported to the
		// progress and the listener, and no task is created, so null is returned.
		if (destinationFile.exists()) {
			DpsLog.v(DpsLogCategory.DOWNLOAD,
					"Not downloading file. File exists: %s", source);

			long fileLength = destinationFile.length();
			if (_progress != null) {
				((FileListDownloadProgress) _progress).setBytesDownloaded(
						destinationFile, fileLength);
				updateProgress(_progress);
			}

			if (_progressListener != null)
				_progressListener.onTaskProgressChanged(this,
						destinationFile, fileLength);
		} else {
			synchronized (this) {
				// If the file is prepared and start is true, it moves to pending and starts. If
				// start is false the call returns null and the file stays prepared.
				if (_preparedDownloads.containsKey(destinationFile)) {
					if (start) {
						task = _preparedDownloads.get(destinationFile);
						_pendingDownloads.put(destinationFile, task);
						_preparedDownloads.remove(destinationFile);
						task.start();
					}
				} else if (!_pendingDownloads
						.containsKey(destinationFile)
						&& !_completedDownloads.contains(destinationFile)) {
					URL url = new URL(fullDownloadUrl);
					File tempFile = new File(rootTempDir, source);

					DpsLog.v(DpsLogCategory.DOWNLOAD,
							"Requesting download of file: %s", source);

					task = _downloadManager.createDownload(url,
							tempFile, destinationFile, md5, null, entity,
							parentCollection, isThumbnailDownload,
							_response);

					// Registered before start so the source is known when a callback arrives.
					_taskToSourceMap.put(task, source);

					if (start) {
						_pendingDownloads.put(destinationFile, task);
						task.start();
					} else {
						_preparedDownloads.put(destinationFile, task);
					}
				} else {
					DpsLog.v(
							DpsLogCategory.DOWNLOAD,
							"Not downloading file. File was already added to download queue or downloaded: %s",
							source);
				}
			}
		}

		return task;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. For example, base
	 * /d/dest with file /d/dest/../x gives /d/x, which is outside. A null base means the current
	 * directory, and an IOException counts as outside.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) {
		try {
			String base = (baseDir != null ? baseDir : new File(""))
					.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling such as /d/dest2 from matching /d/dest. It
			// also means the base directory itself is not counted as inside.
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
