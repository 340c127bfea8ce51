/*
 * Removes the files of one dynamic content item: its temp root and then its main root, keeping a
 * running byte total. Around the deletes, the item's download state moves from purge-in-progress
 * to nothing on success, or to download-initiated on an exception. Each state change is persisted.
 * Log lines name the item's runtime class, so subclasses show under their own name.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.purge;

import java.io.File;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent.DownloadPart;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;

public class DynamicContentPurgeOperation extends AbstractPurgeOperation {
	@Inject FileUtils			_fileUtils;

	private final DynamicContent	_dynamicContent;
	private long					_bytesPurged	= 0;

	public DynamicContentPurgeOperation(final DynamicContent dynamicContent) {
		super(true);
		_dynamicContent = dynamicContent;
	}

	@Override
	Purgeable getPurgeable() {
		return _dynamicContent;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
		// Checked before any state is written, so an early cancel leaves the item exactly as it
		// was.
		checkForInterruption();

		// Unlike the collection and shared-resource purges, the operation itself is passed along
		// with the key.
		_dynamicContent.setDownloaded(_key, this, DownloadPart.PURGE_IN_PROGRESS);
		_dynamicContent.persist();
		try {
			File toDelete = _dynamicContent.getTempRoot();
			if (toDelete != null && toDelete.exists()) {
				// The first count assigns; the main root's count is added to it below.
				_bytesPurged = _fileUtils.recursiveDelete(toDelete, null);
			}

			// Between the two deletes, so cancellation can stop before the main root is removed.
			checkForInterruption();

			toDelete = _dynamicContent.getRoot();
			if (toDelete != null && toDelete.exists()) {
				_bytesPurged += _fileUtils.recursiveDelete(toDelete, null);
			}

			_dynamicContent.setDownloaded(_key, this, DownloadPart.NOTHING);

		} catch (final Exception e) {
			// Partial deletion cannot be reported as nothing, so the state falls back to
			// download-initiated, and the exception is swallowed here.
			_dynamicContent.setDownloaded(_key, this, DownloadPart.DOWNLOAD_INITIATED);
		} finally {
			// Persists whichever final state was set, even when a non-Exception throwable escapes
			// the try.
			_dynamicContent.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
		return super.cancel();
	}

	@Override
	long getBytesPurged() {
		return _bytesPurged;
	}

	@Override
	public String getThreadDescription() {
		return _dynamicContent.getId();
	}

}
