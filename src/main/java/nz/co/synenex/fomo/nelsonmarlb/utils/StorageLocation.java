/*
 * Describes a storage root and how much space it has. The file constructor makes sure the
 * directory exists. For a non-internal root, one that is not the app's external files directory,
 * it reuses or writes a .volumeid file holding a random UUID and makes sure a .nomedia file
 * exists; an internal root gets the fixed id "internal". The second constructor describes a volume
 * by id and capacity with no file. Equality and hashing use the file and the volume id.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Model class used for determining if a storage location is available
 */
public class StorageLocation {
	@Inject
	FileUtils _fileUtils;
	@Inject
	StorageUtils _storageUtils;
	/**
	 * Set by either constructor: the stored or new UUID, "internal", or the id given.
	 */
	private String _volumeId = null;
	/**
	 * Holds the given capacity, or is filled on the first getTotalBytes call.
	 */
	private Long _totalBytes = null;
	private final File _file;
	private final boolean _isInternal;

	// ===========================================================
	// Constructors
	// ===========================================================

    // package instantiated
    StorageLocation(File base) throws IOException
    {
        // Injection must come first because _fileUtils is used just below; the null check on base
        // therefore runs after it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (base == null) {
            throw new NullPointerException("file must not be null");  //$NON-NLS-1$
        }

        this._file = base;
        // Internal means equal to the app's external files directory; all such locations share the
        // volume id "internal".
        this._isInternal = base.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        // Make sure the file or directory exists and create it if necessary
        _fileUtils.ensureDirExists(base, FileUtils.DirectoryLocation.DATA);

        if (!this._isInternal)
        {
            // Check if VolumeId file exists
            File volumeId = _fileUtils.createFile(base, ".volumeid");     //$NON-NLS-1$
            boolean fileExists = volumeId.exists();
            if (fileExists)
            {
                // It exists, read it
                try
                {
                    String expectedId = _fileUtils.readFirstLine(volumeId, Charsets.UTF_8);
                    // A null first line is treated like a missing file, so a fresh UUID is
                    // written.
                    if (expectedId != null)
                    {
                        // Use the stored volume id
                        _volumeId = expectedId;
                    }
                    else
                    {
                        // File is empty, so recreate it
                        fileExists = false;
                    }
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    // An unreadable file also falls through to writing a new id.
                    fileExists = false;
                }
            }
            if (!fileExists)
            {
                // Volume.id does not exist, create it
                String uuid = UUID.randomUUID().toString();
                try
                {
                    _fileUtils.write(uuid.getBytes(Charsets.UTF_8), volumeId);
                    _volumeId = uuid;
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // Rethrown, so the location is not built; StorageLocationFactory turns this
                    // into a null result.
                    throw e;
                }
            }
            // check if .nomedia file exists
            File mediaFile = _fileUtils.createFile(base, ".nomedia");
            if (!mediaFile.exists())
            {
                try
                {
                    _fileUtils.touch(mediaFile);
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        } else
        {
            _volumeId = "internal";
        }
    }

    /**
     * A location without a file. _isInternal is false, getTotalBytes returns the given capacity
     * and getFreeBytes returns 0.
     */
    StorageLocation(String volumeId, long capacity)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._volumeId = volumeId;
        this._totalBytes = capacity;
        this._isInternal = false;
        this._file = null;
    }

    // ===========================================================
    // Getters & Setters
    // ===========================================================

    /**
     * Verifies if this StorageLocation is writable
     */
    public boolean canWrite() {
        return _fileUtils.canWriteCompat(this._file);
    }


    /**
     * @return the location's volume id,if available, null otherwise
     */
    public String getVolumeId() {
        return _volumeId;
    }


    /**
     * @return the location's total size
     */
    public long getTotalBytes() {
        // Computed once and cached. A location without a file gives 0, and later calls reuse the
        // first value.
        if (_totalBytes == null) {
            _totalBytes = this._file == null ? 0 : this._file.getTotalSpace();
        }
        return _totalBytes;
    }


    public long getFreeBytes() {
        // Not cached; usable space is read again on each call.
        return this._file == null ? 0 : this._file.getUsableSpace();
    }


    /**
     * @return true if the file backing this storage location is an internal file
     *         as returned by {@link android.content.Context#getExternalFilesDir(String)}
     */
    public boolean isInternal() {
        return this._isInternal;
    }


    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal locations hash alike.
        return Objects.hashCode(_file, _volumeId);
    }


    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object instanceof StorageLocation) {
            StorageLocation candidate = (StorageLocation) object;
            // Objects.equal treats two nulls as equal, so two file-less locations with the same
            // volume id are equal.
            result = Objects.equal(this._file, candidate._file) && Objects.equal(this._volumeId, candidate._volumeId);
        }
        return result;
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
              .add("file", this._file)   //$NON-NLS-1$
              .add("volumedId", this._volumeId)  //$NON-NLS-1$
              .toString();
    }

}
