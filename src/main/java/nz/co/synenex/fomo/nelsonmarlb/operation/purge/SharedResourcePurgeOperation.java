/*
 * Purges one shared resource's downloaded files, deleting the temp root before the main root and
 * summing the bytes freed. doWork first persists a purge-in-progress state. After the deletes it
 * persists nothing-downloaded, or download-initiated if an exception was raised. getBytesPurged
 * returns the total, which stays 0 until doWork has deleted something.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.purge;

import java.io.File;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource.DownloadPart;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation {
	@Inject FileUtils			_fileUtils;

	private final SharedResource	_sharedResource;
	private long					_bytesPurged	= 0;

	public SharedResourcePurgeOperation(final SharedResource sharedResource) {
		super(true);
		_sharedResource = sharedResource;
	}

	@Override
	Purgeable getPurgeable() {
		return _sharedResource;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
		// Checked before any state is changed, so an interruption here leaves the resource's saved
		// state untouched.
		checkForInterruption();

		_sharedResource.setDownloaded(_key, DownloadPart.PURGE_IN_PROGRESS);
		_sharedResource.persist();
		try {
			File toDelete = _sharedResource.getTempRoot();
			if (toDelete != null && toDelete.exists()) {
				// The first delete sets the count; a missing or absent temp root leaves it at 0.
				_bytesPurged = _fileUtils.recursiveDelete(toDelete, null);
			}

			// Lets a cancel take effect after the temp area but before the main root is deleted.
			checkForInterruption();

			toDelete = _sharedResource.getRoot();
			if (toDelete != null && toDelete.exists()) {
				_bytesPurged += _fileUtils.recursiveDelete(toDelete, null);
			}

			_sharedResource.setDownloaded(_key, DownloadPart.NOTHING);

		} catch (final Exception e) {
			// Files may be half removed, so the resource is marked download-initiated instead of
			// nothing, and the exception does not propagate.
			_sharedResource.setDownloaded(_key, DownloadPart.DOWNLOAD_INITIATED);
		} finally {
			// Saves the final state on every exit path, including throwables the catch ignores.
			_sharedResource.persist();
		}
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
		return super.cancel();
	}

	@Override
	long getBytesPurged() {
		return _bytesPurged;
	}

	@Override
	public String getThreadDescription() {
		return _sharedResource.getId();
	}

}
