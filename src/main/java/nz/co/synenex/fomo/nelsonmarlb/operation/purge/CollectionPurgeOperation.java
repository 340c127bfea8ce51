/*
 * Deletes one filtered collection's files: the temp root first, then the main root, adding up the
 * bytes freed. doWork marks the collection as purge-in-progress and persists that before deleting
 * anything. On success it records nothing downloaded; on an exception it falls back to
 * download-initiated. It persists again in either case.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.purge;

import java.io.File;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection.DownloadPart;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;

public class CollectionPurgeOperation extends AbstractPurgeOperation {
	@Inject FileUtils			_fileUtils;

	private final FilteredCollection	_collection;
	private long						_bytesPurged	= 0;

	public CollectionPurgeOperation(final FilteredCollection collection) {
		super(true);
		_collection = collection;
	}

	@Override
	Purgeable getPurgeable() {
		return _collection;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
		// An interruption here leaves the collection's saved state untouched, since nothing has
		// been written yet.
		checkForInterruption();

		_collection.setDownloaded(_key, DownloadPart.PURGE_IN_PROGRESS);
		_collection.persist();
		try {
			File toDelete = _collection.getTempRoot();
			if (toDelete != null && toDelete.exists()) {
				// Plain assignment, because this is the first amount counted; the main root's
				// bytes are added on top.
				_bytesPurged = _fileUtils.recursiveDelete(toDelete, null);
			}

			// Lets a cancel stop the purge after the temp area is gone but before the main root is
			// touched.
			checkForInterruption();

			toDelete = _collection.getRoot();
			if (toDelete != null && toDelete.exists()) {
				_bytesPurged += _fileUtils.recursiveDelete(toDelete, null);
			}

			_collection.setDownloaded(_key, DownloadPart.NOTHING);

		} catch (final Exception e) {
			// A failed delete may leave files partly removed, so the state drops back to
			// download-initiated rather than nothing. The exception is not rethrown.
			_collection.setDownloaded(_key, DownloadPart.DOWNLOAD_INITIATED);
		} finally {
			// Runs even for throwables the catch does not handle, so the last state set is always
			// saved.
			_collection.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
		return super.cancel();
	}

	@Override
	long getBytesPurged() {
		return _bytesPurged;
	}

	@Override
	public String getThreadDescription() {
		return _collection.getId();
	}

}
