/*
 * Stores the per-collection state of a filtered collection in an ORMLite table keyed by collection
 * id: pin and download masks, visibility map and hash, storage roots, local storage id and last
 * access time. Each setter, and each lazily created root or storage id, marks the object dirty.
 * persist writes a dirty object once per change, under the read lock and a class-wide database
 * lock, and skips search collections entirely. postConstruct creates the change signal, registers
 * the object in the model cache and queues a background write; it relies on the signal factory and
 * executor having been injected first.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.PrimitiveUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

@DatabaseTable
public class FilteredCollectionData implements Persistent {
	// PERSISTENT INSTANCE MEMBERS
	@DatabaseField(columnName = "collectionId", id = true)
	private String _collectionId = null;

	@DatabaseField(columnName = "pinState")
	protected int _pinState = FilteredCollection.PinState.NONE.mask;

	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
	protected File _tempRoot = null;

	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;

	@DatabaseField(columnName = "downloadFlags")
	protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;

	@DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
	private HashMap<String, Boolean> _visibilityMap = null;

	@DatabaseField(columnName = "visibilityHash")
	private String _visibilityHash = null;

	@Inject
	SignalFactory _signalFactory;

	protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;

	/**
	 * Guards against running postConstruct twice; shouldPostConstruct reads it.
	 */
	private boolean _hasPostConstructed = false;
	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;

	/**
	 * The lazy getters and persist take only the read lock, so they can run together; the
	 * per-field monitors below are what keep each lazy creation single.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	@Inject
	BackgroundExecutor _executor;

	/**
	 * _persisted is false while changes are unsaved, and persist clears it atomically so only one
	 * caller writes each change; when _unpersisted is set, writes are blocked.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	// The local storage id, tempRoot and localRoot are created lazily on
	// first access when they were not loaded from the database.
	private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);
	
	@DatabaseField(columnName = "localStorageId")
	protected String _localStorageId;
	
	/**
	 * Fixed at construction; persist never writes a search collection.
	 */
	private final boolean _isSearch;

	// END INSTANCE MEMBERS

	// PERSISTENT STATIC MEMBERS
	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<FilteredCollectionData, String> _dao = null;

	public static Dao<FilteredCollectionData, String> getDao()
			throws SQLException {
		// Creates the DAO on first use, which needs the static PersistenceManager to be injected
		// already.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FilteredCollectionData.class);
		}
		return _dao;
	}

	/**
	 * Serialises createOrUpdate calls across all instances.
	 */
	public static final Object DATABASE_LOCK = new Object();

	// END STATIC MEMBERS
	
	FilteredCollectionData() {
		// Used when rows are loaded or when the injector builds the object, so it starts as
		// persisted and not a search.
		_persisted.set(true);
		_isSearch = false;
	}

	public FilteredCollectionData(CollectionDescriptor collectionDescriptor) {
		// The id is derived from the descriptor, and visibility data is taken only when the
		// descriptor carries a visibility response.
		_collectionId = FilteredCollection.generateId(collectionDescriptor);

		// If we have visibility info...
		if (collectionDescriptor.contentVisibilityResponse != null) {
			_visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
			_visibilityMap = (HashMap<String , Boolean>)collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
		}
		
		// The fresh id is marked as loaded so getLocalStorageId keeps it; _persisted stays false,
		// so the first persist writes the new row.
		_localStorageId = UUID.randomUUID().toString();
		_haveLoadedLocalStorageId.set(true);
		
		_isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
	}

	// INSTANCE GETTERS
	public String getCollectionId() {
		return _collectionId;
	}

	public String getVisibilityHash() {
		return _visibilityHash;
	}

	public HashMap<String , Boolean> getVisibilityMap() {
		return _visibilityMap;
	}

	public int getPinState() {
		return _pinState;
	}

	public long getLastAccessedTime() {
		return _lastAccessedTime;
	}

	public File getTempRoot() {
		_readLock.lock();
		try {
			// Only do this once if _tempRoot is null
			synchronized (_haveLoadedTempRoot) {
				// getAndSet makes the null check run once per object: a root loaded from the
				// database is kept, while a missing one is created and marked dirty; later calls
				// just return the field.
				if (!_haveLoadedTempRoot.getAndSet(true)) {
					if (_tempRoot == null) {
						File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
						// Falls back to the internal cache directory when external cache storage
						// is not available.
						if (cacheDir == null) {
							DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
							cacheDir = MainApplication.getAppContext().getCacheDir();
						}
						// The directory is named after the local storage id, which may itself be
						// created here; the nested call takes the read lock again, which this lock
						// allows.
						_tempRoot = new File(cacheDir, getLocalStorageId());
						_persisted.set(false);
					}
				}
			}
			return _tempRoot;

		} finally {
			_readLock.unlock();
		}
	}

	public String getLocalStorageId() {
		_readLock.lock();
		try {
			// Only do this once if _localStorageId is null
			synchronized (_haveLoadedLocalStorageId) {
				if (!_haveLoadedLocalStorageId.getAndSet(true)) {
					if (_localStorageId == null) {
						_localStorageId = UUID.randomUUID().toString();
						_persisted.set(false);
					}
				}
			}
			return _localStorageId;

		} finally {
			_readLock.unlock();
		}
	}

	public File getRoot() {
		_readLock.lock();
		try {
			// Only do this once if _root is null
			synchronized (_haveLoadedRoot) {
				if (!_haveLoadedRoot.getAndSet(true)) {
					if (_root == null) {
						File externalFilesDir = MainApplication
								.getAppContext()
								.getExternalFilesDir(null);
						// Same scheme as getTempRoot, but under the external files directory and
						// with no fallback.
						_root = new File(externalFilesDir, getLocalStorageId());
						_persisted.set(false);
					}
				}
			}
			return _root;

		} finally {
			_readLock.unlock();
		}

	}

	public int getDownloadFlags() {
		return _downloadFlags;
	}

	// INSTANCE SETTERS
	public void setPinState(int pinState) {
		_pinState = pinState;
		_persisted.set(false);
	}

	public void setLastAccessedTime(long lastAccessedTime) {
		_lastAccessedTime = lastAccessedTime;
		_persisted.set(false);
	}

	public void setTempRoot(File tempRoot) {
		_tempRoot = tempRoot;
		_persisted.set(false);
	}
	
	public void setLocalStorageId(String localStorageId) {
		_localStorageId = localStorageId;
		_persisted.set(false);
	}

	public void setRoot(File root) {
		_root = root;
		_persisted.set(false);
	}

	public void setDownloadFlags(int downloadFlags) {
		_downloadFlags = downloadFlags;
		_persisted.set(false);
	}

	// END INSTANCE SETTERS

	// PostConstruct
	@Override
	public boolean shouldPostConstruct() {
		// True until postConstruct has run once.
		return !_hasPostConstructed;
	}

	@Override
	public void postConstruct() {
		// The object is marked constructed first, then it gets its change signal from the injected
		// factory, is put in the model object cache under its collection id, and has a write
		// queued.
		_hasPostConstructed = true;

		// Create SignalImpl.
		_changedSignal = _signalFactory.createSignal();

		// Add it to the ObjectCache
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(
					FilteredCollectionData.class, _collectionId, this);
		} catch (SQLException e) {
			// A cache failure is only logged, and the background write still goes ahead.
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"Failed to add an FilteredCollectionData to the ModelObjectCache");
		}
		// Persist content to the DB.
		backgroundPersist();
	}

	// Persistent
	@Override
	public void persist() throws SQLException {
		if (!_isSearch) {
			_readLock.lock();
			try {
				// getAndSet clears the dirty flag before the write, so two concurrent callers
				// cannot both write the same change.
				if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
					synchronized (FilteredCollectionData.DATABASE_LOCK) {
						getDao().createOrUpdate(this);
					}
					DpsLog.d(DpsLogCategory.DATABASE,
							"%s %s@%x persisted.", getClass().getSimpleName(),
							_collectionId, hashCode());
				}
			} finally {
				_readLock.unlock();
			}
		}
	}

	public void backgroundPersist() {
		// The write runs on the injected executor; SQL errors there are logged and not passed to
		// the caller.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e,
							"Unable to persist content [%s]", this);
				}
			}
		});
	}
}
