/*
 * Persisted ORMLite row for a shared resource: its storage directories, manifest href,
 * last-modified value and a bitset recording download progress. Instance fields are read under the
 * read lock and changed under the write lock. Each setter that changes a persisted value also
 * clears the inherited _persisted flag, so the row is known to be out of date. Setters that take a
 * ModificationKey reject a key that fails validateKey. The download, parse and resource-download
 * operations are looked up or created under a separate monitor. Static injection must run before
 * the first instance is built, because a field initializer calls _signalFactory.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.SharedResourceDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceJsonDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceJsonParseOperation;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent {
	/**
	 * One monitor shared by every SharedResource; getDatabaseLock hands it to the superclass.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	@Inject
	static PersistenceManager _persistenceManager;

	@Inject
	static SignalFactory _signalFactory;

	/**
	 * download state bit masks
	 */
	
	// TODO: Move this to Entity?
	public static enum DownloadPart {
		/**
		 * Each part except NOTHING is a single distinct bit, so the parts combine with OR in
		 * _downloadFlags; NOTHING is zero and stands for no bits set.
		 */
		NOTHING(0x00), 
		/**
		 * Download started.
		 */
		DOWNLOAD_INITIATED(0x01),
		/**
		 * the JSON file has been downloaded
		 */

		JSON(0x02), 
		/**
		 * the JSON references all downloaded
		 */
		JSON_RESOURCES(0x04),
		
		/**
		 * Purge in progress.
		 */
		PURGE_IN_PROGRESS(0x08)
		
		;
		private DownloadPart(int anInt) {
			mask = anInt;
		}
		public final int mask;
		
	}

	static Dao<SharedResource, String> _dao = null;

	/**
	 * The DAO is created through the injected persistence manager on the first call and cached in
	 * _dao, so later calls return the same object.
	 */
	public static Dao<SharedResource, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
		}
		return _dao;
	}

	@DatabaseField(columnName = "localStorageId")
	protected String _localStorageId;

	@DatabaseField(columnName = "manifestJsonHref")
	protected String _manifestJsonHref; // TODO: Consider storing the Relation in
										// the db

	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;

	/**
	 * The File is stored as a serialized value, so the directory path is read back together with
	 * the row.
	 */
	@DatabaseField(columnName = "tempRoot", dataType=DataType.SERIALIZABLE)
	protected File _tempRoot = null;

	@DatabaseField(columnName = "localRoot", dataType=DataType.SERIALIZABLE)
	protected File _root = null; // The download / installation root
	
	@DatabaseField(columnName = "lastModified")
	private String _lastModified;
	
	/**
	 * Persisted field holding the state of File / directory download requirements.
	 * 
	 * Should only be modified via {@link #setDownloaded(ModificationKey, DownloadPart...)} method.
	 */
	@DatabaseField(columnName = "downloadFlags")
	protected int _downloadFlags = DownloadPart.NOTHING.mask;
	

	/**
	 * Guards the mutable fields of this instance; several readers can hold the read lock at once,
	 * while a writer excludes everyone else.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	
	/**
	 * Kept apart from _lock, so looking up or creating an operation never blocks the getters and
	 * setters.
	 */
	private final Object _stateChangingOperationLock = new Object();
	
	
	/**
	 * Used by ORMLite and by the inject adapter; the fields stay at their defaults until the row
	 * values are loaded.
	 */
	SharedResource() { 
	}
	
	/**
	 * Gives each new resource a random UUID as its local storage id. Both the root and the temp
	 * directory end in that id: the root sits under the external files dir, and the temp dir sits
	 * under the external cache dir, or under the internal cache dir when getExternalCacheDir
	 * returns null.
	 */
	public SharedResource(SharedResourceDescriptor desc) {
		super(desc);

		_localStorageId = UUID.randomUUID().toString();
		File externalFilesDir = MainApplication.getAppContext()
				.getExternalFilesDir(null);
		_root = new File(externalFilesDir, _localStorageId);

		File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
		if(cacheDir == null) {
			DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
			cacheDir = MainApplication.getAppContext().getCacheDir();
		}
		_tempRoot = new File(cacheDir, _localStorageId);
		
		_manifestJsonHref = desc.selfHref;
		_lastModified = desc.lastModified;
	}

	
	
	/**
	 * Putting this object into the ModelObjectCache keeps a live reference to it; an SQLException
	 * is logged rather than thrown, so construction still completes.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		// Force put this instance in the cache as a way of keeping a reference.
		try {
			((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(SharedResource.class, getId(), this);
		} catch(SQLException sqle) {
			DpsLog.e(DpsLogCategory.DATABASE, sqle, "Failed to add an SharedResource to the ModelObjectCache");
		}
	}
	
	
	@Override
	public String getType() {
		return "SharedResource";
	}

	@Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return null; // This entity is only created programmatically
    }
	
	/**
	 * Computed lazily by getSymbolicLinkTo; being volatile, a value set by one thread is seen by
	 * the others.
	 */
	private volatile File _symbolicLinkTo = null;

	/*==================================================================
	 *	manifest_json
	 *===================================================================*/
	private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal =
			_signalFactory.createSignal();
	private ManifestJsonDescriptor _manifestJson = null;
	/**
	 * Change is detected by reference comparison. The PropertyChange is recorded under the write
	 * lock, but the signal is dispatched only after the lock is released, so listeners run without
	 * it held. _persisted is left alone because this value is not stored.
	 */
	public void setManifestJson(ModificationKey key, Object caller, ManifestJsonDescriptor manifestJson){
		
		if(!validateKey(key)){
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<SharedResource>> changes = new ArrayList<PropertyChange<SharedResource>>();
		
		_writeLock.lock();
		try {
			if(manifestJson != _manifestJson){
				changes.add(new PropertyChange<SharedResource>(
						this,
						"manifestJson",
						_manifestJson,
						manifestJson,
						caller));
				_manifestJson = (manifestJson);
			}			
		} finally {
			_writeLock.unlock();
		}
		if(!changes.isEmpty()){
			_changedSignal.dispatch(changes);
		}
	}
	
	public ManifestJsonDescriptor getManifestJson() {
		_readLock.lock();
		try {
			return _manifestJson;
		} finally {
			_readLock.unlock();
		}
	}
	
	@Override protected Dao<SharedResource, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}
	
	public String getManifestJsonHref() {
		_readLock.lock();
		try {
			return _manifestJsonHref;
		} finally {
			_readLock.unlock();
		}
	}

	
	@Override
	public File getRoot() {
		_readLock.lock();
		try {
			return _root;
		} finally {
			_readLock.unlock();
		}
	}
	public File getTempRoot() {
		_readLock.lock();
		try {
			return _tempRoot;
		} finally {
			_readLock.unlock();
		}
	}

	
	/**
	 * True whenever the JSON_RESOURCES bit is set, whatever the other bits are; for example, flags
	 * 0x06 give true and 0x02 give false.
	 */
	public boolean isInstalled(){
		_readLock.lock();
		try {
			return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Returns whether or not the given download parts are set for this entity
	 * @param parts If more than one is specified then this must have all of the parts specified
	 * in order to be considered downloaded
	 */
	public boolean isDownloaded(DownloadPart ... parts){
		_readLock.lock();
		try {
			// This check runs after the lock is taken; the finally block still releases the lock
			// when the exception is thrown.
			if( parts.length == 0){
				throw new IllegalArgumentException("Must specify at least one part");
			}
			for(DownloadPart part : parts){
				switch (part) {
				// NOTHING demands that every bit is clear: with flags 0x01, isDownloaded(NOTHING)
				// returns false.
				case NOTHING:
					if(_downloadFlags != 0){
						return false;
					} 
					break;
				case DOWNLOAD_INITIATED:
				case JSON:
				case JSON_RESOURCES:
				case PURGE_IN_PROGRESS:
					if((_downloadFlags & (part.mask)) == 0){
						return false;
					}
					break;
				default:
					throw new IllegalArgumentException("Unhandled download part: " + part);
				}
			}
			// Reached only when every part passed. For example, flags 0x06 satisfy (JSON,
			// JSON_RESOURCES), while flags 0x02 fail at JSON_RESOURCES.
			return true;
		} finally{
			_readLock.unlock();
		}
	}
	
	/**
	 * Set the flag indicating the downloads which have occurred for this entity.
	 * Does not dispatch any change signal.
	 * @param key
	 * @param parts One or more install parts to set
	 */
	public void setDownloaded(ModificationKey key, DownloadPart ... parts){
		if(!validateKey(key)){
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		_writeLock.lock();
		try {
			// Kept so that _persisted is cleared only when the flags really changed.
			int preUpdate = _downloadFlags;

			// Parts are applied in the order given: (key, JSON, PURGE_IN_PROGRESS) ends at 0x08,
			// because the last part overwrites everything before it.
			for(DownloadPart part : parts){
				switch (part) {
				case NOTHING:
				case DOWNLOAD_INITIATED:
				case PURGE_IN_PROGRESS:
					// These parts replace the whole bitset; for example, flags 0x06 followed by
					// PURGE_IN_PROGRESS become 0x08, and NOTHING resets the flags to 0.
					_downloadFlags = part.mask; // Intentionally not OR'ing
					break;
				case JSON:
				case JSON_RESOURCES:
					// A JSON part set during a purge first clears the purge state. For example,
					// 0x08 plus JSON gives 0x02, while 0x01 plus JSON gives 0x03.
					if((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0){
						_downloadFlags = DownloadPart.NOTHING.mask;
					}
					_downloadFlags |= part.mask; 
					break;
				default:
					throw new IllegalArgumentException("Unhandled install part: " + part);
				}
			}
			
			if(preUpdate != _downloadFlags) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	
	/**
	 * The path is built the same way as _root in the constructor, from the external files dir and
	 * the local storage id. Two readers may both build it at once, but they produce equal paths.
	 */
	public File getSymbolicLinkTo() {
		_readLock.lock();
		try {
			if(_symbolicLinkTo == null){
				String sharedResourceFolderName = getLocalStorageId();
				File externalFilesDir = MainApplication.getAppContext()
						.getExternalFilesDir(null);
				_symbolicLinkTo = new File(externalFilesDir, sharedResourceFolderName);
			}
			return _symbolicLinkTo;
		} finally {
			_readLock.unlock();
		}
	}
	
	@Override
	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getLastModified() {
		_readLock.lock();
		try {
			return _lastModified;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * lastModified must not be null, because equals is called on it; an unchanged value leaves
	 * _persisted untouched.
	 */
	public void setLastModified(String lastModified) {
		_writeLock.lock();
		try {
			if(!lastModified.equals(_lastModified)) {
				_lastModified = lastModified;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * The entity id can be set only once: once _entityId is non-null, later calls are ignored,
	 * even when they pass a different id.
	 */
	public void setEntityId(String entityId) {
		_writeLock.lock();
		try {
			if(_entityId == null) {
				_entityId = entityId;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * latestVersionHref must not be null, because equals is called on it.
	 */
	public void setLatestVersionHref(String latestVersionHref) {
		_writeLock.lock();
		try {
			if(!latestVersionHref.equals(_latestVersionHref)) {
				_latestVersionHref = latestVersionHref;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	

	/**
	 * The current state-changing operation is reused when it is already a JSON download operation.
	 * Otherwise the factory creates a new one, even if an operation of another type is current.
	 * The monitor makes the lookup and the creation in all three getOrCreate methods happen one at
	 * a time.
	 */
	public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(
			Collection container, DynamicContent ui) throws IOException {
		synchronized (_stateChangingOperationLock) {
			SharedResourceJsonDownloadOperation result;
			Operation op = getCurrentStateChangingOperation();
			if (op instanceof SharedResourceJsonDownloadOperation) {
				result = (SharedResourceJsonDownloadOperation)op;
			}
			else {
				op = _operationFactory.createSharedResourceJsonDownloadOperation(
						container, 
						ui, 
						this);
				result = (SharedResourceJsonDownloadOperation)op;
			}
			return result;
		}
	}
	/**
	 * Same reuse-or-create pattern as the JSON download method, for the parse operation.
	 */
	public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
		synchronized (_stateChangingOperationLock) {
			SharedResourceJsonParseOperation result;
			Operation op = getCurrentStateChangingOperation();
			if (op instanceof SharedResourceJsonParseOperation) {
				result = (SharedResourceJsonParseOperation)op;
			}
			else {
				op = _operationFactory.createSharedResourceJsonParseOperation(this);
				result = (SharedResourceJsonParseOperation)op;
			}
			return result;
		}
	}
	/**
	 * Same pattern again; the progress listener is passed to the factory only when a new operation
	 * is created.
	 */
	public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(
			FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener
			) throws IOException {
		synchronized (_stateChangingOperationLock) {
			SharedResourceDownloadOperation result;
			Operation op = getCurrentStateChangingOperation();
			if (op instanceof SharedResourceDownloadOperation) {
				result = (SharedResourceDownloadOperation)op;
			}
			else {
				op = _operationFactory.createSharedResourceDownloadOperation(
						this, 
						downloadTaskProgressListener);
				result = (SharedResourceDownloadOperation)op;
			}
			return result;
		}
	}

	
	
	
	
	
	
	@Override
	public String toString() {
		// Adds hashCode so that two objects with the same id can be told apart in logs.
		return "[SharedResource " + getId() + " -- " + hashCode() + "]";
	}
	
	/*==================================================================
	 *	last_accessed_time
	 *===================================================================*/
	@Override
	public void setLastAccessedTime(ModificationKey key, long time) {
		if(!validateKey(key)){
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		try {
			// _persisted is cleared only when the time actually differs.
			if(_lastAccessedTime != time){
				_lastAccessedTime = (time);
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	@Override
	public long getLastAccessedTime() {
		_readLock.lock();
		try {
			return _lastAccessedTime;
		} finally {
			_readLock.unlock();
		}
	}

}
