/*
 * ORMLite-mapped record that ties an entity id to a current and a latest version of that entity,
 * together with flags that control automatic promotion. setLatest stores a new latest version and,
 * depending on shell state and the flags, either copies it to current or only signals the change.
 * Any field change clears _persisted, and persist, usually queued through backgroundPersist,
 * writes the row only while that flag is clear. Update and visibility checks run as operations
 * tracked by an OperationOwnerDelegate and are deduplicated under _updateCheckLock. Static and
 * member injection, then postConstruct, must happen before the setters are used.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import static nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory.DATABASE;
import static nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory.OPERATIONS;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwner;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwnerDelegate;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.EntityUpdateCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent {

    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject OperationFactory _operationFactory;
    /**
     * Filled by static injection; getDao needs it before the DAO's first creation.
     */
    @Inject static PersistenceManager _persistenceManager;
    /**
     * Created lazily by getDao and shared by every instance.
     */
    static Dao<UnversionedReference,String> _dao = null;

    /**
     * persist holds this monitor around createOrUpdate, so writes from all instances go through
     * one at a time.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<UnversionedReference,String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(UnversionedReference.class);
        }
        return _dao;
    }

    /** Notifies listeners of property changes */
    protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;

    /**
     * The primary key, also used as the key in the object cache.
     */
    @DatabaseField(id = true, columnName = "entityId")
    protected String _id;
    /**
     * As a foreign field the column stores only the referenced entity's id, so a row loaded by
     * ORMLite holds an id-only object until getCurrent reloads it.
     */
    @DatabaseField(foreign = true, columnName = "currentVersion")
    private T _currentVersion;

    @DatabaseField(foreign = true, columnName = "latestVersion")
    private T _latestVersion;

    @DatabaseField(columnName = "tryAutoUpdate")
    private boolean _tryAutoUpdate;

    @DatabaseField(columnName = "forceAutoUpdate")
    private boolean _forceAutoUpdate = false;

    /**
     * Not a database column, so it reverts to false whenever the row is loaded again.
     */
    private boolean _tryAutoVisibilityUpdate = false;

    /**
     * Not stored; -1 until setVisibilityExpireTimestamp is called.
     */
    private long _visibilityExpireTimestamp = -1;

    /**
     * Lets shouldPostConstruct report true until postConstruct has run once.
     */
    private boolean _hasPostConstructed = false;

    /**
     * Field reads take the read lock and changes take the write lock. A thread that holds the
     * write lock may also take the read lock, which setLatest and update rely on.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * False for ORMLite-loaded rows, so the first getter replaces the id-only object; true for
     * objects built with real versions.
     */
    private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);

    /**
     * True means the stored row matches memory. Setters clear it, and persist sets it again before
     * writing.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * While true, persist writes nothing.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * Makes "look for a running check, else create one" a single step per instance.
     */
    protected final Object _updateCheckLock = new Object();
    /**
     * False for search collections, which are then never written.
     */
    private final boolean _shouldPersist;

    // ORMLite
    UnversionedReference() {
        // ORMLite fills the fields after this constructor. Marking the object persisted stops an
        // unchanged row from being written back, and the load flags stay false so the versions are
        // read lazily.
        _persisted.set(true);
        _shouldPersist = true;
    }

    public UnversionedReference(String entityId, T versionedEntity) {
        _id = entityId;
        _currentVersion = versionedEntity;
        _latestVersion = versionedEntity;
        _tryAutoUpdate = false;
        _forceAutoUpdate = false;
        _tryAutoVisibilityUpdate = false;
        // Must follow the _currentVersion assignment because assignShouldPersist reads it. For
        // example, a Collection whose isSearch() is true gives false, and any non-Collection gives
        // true.
        _shouldPersist = assignShouldPersist();
        _hasLoadedCurrent.set(true);
        _hasLoadedLatest.set(true);
    }

    @SuppressWarnings({"unchecked", "PMD.BooleanInstantiation"})
    private boolean assignShouldPersist() {
        return !(_currentVersion instanceof Collection) || !((Collection)_currentVersion).isSearch();
    }

    public String getEntityId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public T getCurrent() {
        // Only one thread reloads, because the check runs under the flag's monitor. getAndSet
        // marks the flag as loaded even if the query fails, so a failed load is not retried and
        // the id-only object stays in place.
        synchronized (_hasLoadedCurrent) {
            if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null) {
                try {
                    _currentVersion = (T) Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
                } catch (SQLException e) {
                    DpsLog.e(DATABASE, e, "Failed to load the current version from Database");
                }
            }
        }
        _readLock.lock();
        try {
            return _currentVersion;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public T getLatest() {
        // Same lazy reload as getCurrent, applied to the latest version.
        synchronized (_hasLoadedLatest) {
            if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null) {
                try {
                    _latestVersion = (T) Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
                } catch (SQLException e) {
                    DpsLog.e(DATABASE, e, "Failed to load the latest version from Database");
                }
            }
        }
        _readLock.lock();
        try {
            return _latestVersion;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("PMD.BooleanInstantiation")
    public boolean shouldTryAutoUpdate() {
        _readLock.lock();
        try {
            return _tryAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("PMD.BooleanInstantiation")
    public void setTryAutoUpdate(boolean shouldTryAutoUpdate) {
        // changed lets the signal be dispatched after the unlock. The old value is rebuilt as
        // !_tryAutoUpdate because only a flip counts as a change.
        boolean changed = false;
        _writeLock.lock();
        try {
            if (_tryAutoUpdate != shouldTryAutoUpdate) {
                _tryAutoUpdate = shouldTryAutoUpdate;
                _persisted.set(false);
                changed = true;
            }
        } finally {
            _writeLock.unlock();
        }
        // The change is not written here; clearing _persisted leaves it for the next persist.
        if (changed) {
            _changedSignal.dispatch(
                    PropertyChange.createList(this, "tryAutoUpdate", !_tryAutoUpdate, _tryAutoUpdate)
            );
        }
    }

    @SuppressWarnings("PMD.BooleanInstantiation")
    public boolean shouldForceAutoUpdate() {
        _readLock.lock();
        try {
            return _forceAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("PMD.BooleanInstantiation")
    public void setForceAutoUpdate(boolean shouldForceAutoUpdate) {
        // If the current entity is sideloaded the call is ignored entirely. getCurrent may first
        // load the entity from the database.
        T current = getCurrent();
        if (current != null && current.isSideloaded()) {
            return;
        }
        // Unlike setTryAutoUpdate, this sends no signal and always clears _persisted, even when
        // the value does not change.
        _writeLock.lock();
        _forceAutoUpdate = shouldForceAutoUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }

    @SuppressWarnings("PMD.BooleanInstantiation")
    public boolean shouldTryAutoVisibilityUpdate() {
        _readLock.lock();
        try {
            return _tryAutoVisibilityUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    public void setTryAutoVisibilityUpdate(boolean shouldTryAutoVisibilityUpdate) {
        _writeLock.lock();
        _tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }

    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() {
        return _changedSignal;
    }

    public boolean canUpdate() {
        // Needs a non-null current version. Right after the public constructor both versions are
        // the same object, so this returns false until setLatest supplies a different one.
        return !getCurrent().equals(getLatest());
    }

    public long getVisibilityExpireTimestamp() {
        _readLock.lock();
        try {
            return _visibilityExpireTimestamp;
        } finally {
            _readLock.unlock();
        }

    }

    @SuppressWarnings("unchecked")
    public void update(boolean userAcknowledged) {
        // A call that is not user-acknowledged leaves a Collection whose pin state is anything
        // other than NONE unchanged. This check reads _currentVersion directly, without the lazy
        // load or the lock.
        if (!userAcknowledged && _currentVersion instanceof Collection
                && !((FilteredCollection)_currentVersion).isPinStateSet(FilteredCollection.PinState.NONE)) {
            return;
        }

        // canUpdate takes the read lock while this thread holds the write lock, which is allowed.
        // The signal is dispatched while the write lock is still held, and the queued persist's
        // read lock waits for the unlock.
        _writeLock.lock();
        try {
            if (canUpdate()) {
                T oldValue = _currentVersion;
                _currentVersion = _latestVersion;
                _persisted.set(false);
                _changedSignal.dispatch(
                        PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion)
                );
                backgroundPersist();
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public void setLatest(T latest) {
        // latest must be non-null. A change is detected either by equals or by a selfHref that
        // differs under !=, which compares references for object types.
        boolean changed;
        T oldValue;
        _writeLock.lock();
        try {
            changed = false;
            if (!latest.equals(getLatest()) || latest.getSelfHref() != getLatest().getSelfHref()) {
                oldValue = getLatest();
                _latestVersion = latest;
                _persisted.set(false);
                // A full latest version replaces a shell current version right away
                if (!getLatest().isShell() && getCurrent().isShell()) {
                    changed = true;
                    _currentVersion = _latestVersion;
                    setUpdateCompleted();
                    _changedSignal.dispatch(
                            PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion)
                    );
                } else {
                    // Promotion happens when the visibility or force flag is set, or when the try
                    // flag is set and current is not a SharedResource. For example, with only
                    // _tryAutoUpdate set and current a SharedResource, only a latestVersion signal
                    // is sent.
                    if (_tryAutoVisibilityUpdate
                            || _forceAutoUpdate
                            || (!(_currentVersion instanceof SharedResource) && _tryAutoUpdate)) {
                        changed = true;
                        setUpdateCompleted();
                        // The write lock is re-entered here, and true skips the pin-state check in
                        // update.
                        update(true);
                    } else {
                        changed = true;
                        _changedSignal.dispatch(
                                PropertyChange.createList(this, "latestVersion", oldValue, _latestVersion)
                        );
                    }
                }
            }
        } finally {
            _writeLock.unlock();
        }
        // When update has already queued a persist, whichever run comes later finds _persisted set
        // and skips the write, unless another change cleared it in between.
        if (changed) {
            backgroundPersist();
        }
    }

    /**
     * Sends no signal and leaves _persisted alone; the value is not a column.
     */
    public void setVisibilityExpireTimestamp(long expireTimestamp) {
        _writeLock.lock();
        _visibilityExpireTimestamp = expireTimestamp;
        _writeLock.unlock();
    }

    public EntityUpdateCheckOperation checkForUpdate() {
        return checkForUpdate(false, false);
    }

    @SuppressWarnings("unchecked")
    public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection, boolean forceVisibilityCheck) {
        Operation<?> op;

        // Any running EntityUpdateCheckOperation is returned whatever its kind, even a visibility
        // check, and the arguments are then ignored.
        synchronized (_updateCheckLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> existing : operations.values()) {
                if (existing instanceof EntityUpdateCheckOperation) {
                    return (EntityUpdateCheckOperation) existing;
                }
            }
            // The operation is chosen by the current version's type. Only the FilteredCollection
            // branch uses isTopLevelCollection and forceVisibilityCheck.
            if (getCurrent() instanceof Publication) {
                op = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>)this);
            } else if (getCurrent() instanceof FilteredCollection) {
                op = _operationFactory.createCollectionUpdateCheckOperation(
                        (UnversionedReference<FilteredCollection>)this,
                        isTopLevelCollection,
                        forceVisibilityCheck
                );
            } else {
                op = _operationFactory.createEntityUpdateCheckOperation(this);
            }
            try {
                // Runs on the injected executor. A DoubleStartException is only logged, and the
                // operation is returned anyway.
                op.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return (EntityUpdateCheckOperation) op;
        }
    }

    /**
     * Returns null when the current version is not a FilteredCollection; otherwise the found or
     * newly created operation is resumed rather than started.
     */
    public EntityUpdateCheckOperation checkForVisibility() {
        synchronized (_updateCheckLock) {
            Operation<?> op = null;
            if (getCurrent() instanceof FilteredCollection) {
                op = getOrCreateCollectionVisibilityCheckOperation();
                op.resume();
            }
            return (EntityUpdateCheckOperation) op;
        }
    }

    /**
     * Unlike checkForUpdate, this never starts the new operation. The nested synchronized on the
     * same monitor re-enters it.
     */
    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation() {
        Operation<?> op;
        synchronized (_updateCheckLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> existing : operations.values()) {
                if (existing instanceof EntityUpdateCheckOperation) {
                    return (EntityUpdateCheckOperation) existing;
                }
            }
            op = _operationFactory.createCollectionVisibilityCheckOperation(
                    (UnversionedReference<FilteredCollection>)this
            );
            return (EntityUpdateCheckOperation) op;
        }
    }

    /**
     * The try and force flags each signal with old value true and clear _persisted. The visibility
     * flag is cleared silently and, not being stored, does not clear _persisted. setLatest calls
     * this while already holding the write lock.
     */
    public void setUpdateCompleted() {
        _writeLock.lock();
        try {
            if (_tryAutoUpdate) {
                _tryAutoUpdate = false;
                _changedSignal.dispatch(
                        PropertyChange.createList(this, "tryAutoUpdate", true, _tryAutoUpdate)
                );
                _persisted.set(false);
            }
            if (_forceAutoUpdate) {
                _forceAutoUpdate = false;
                _changedSignal.dispatch(
                        PropertyChange.createList(this, "forceAutoUpdate", true, _forceAutoUpdate)
                );
                _persisted.set(false);
            }
            if (_tryAutoVisibilityUpdate) {
                _tryAutoVisibilityUpdate = false;
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        // The flag is set first, then the signal is created, which needs the injected
        // _signalFactory. Next the object is placed in the DAO's cache under its entity id, then a
        // persist is queued. A cache failure is only logged and the persist still runs. For loaded
        // rows _persisted is true, so nothing is written.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(
                    UnversionedReference.class,
                    getEntityId(),
                    this
            );
        } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "Failed to add an UnversionedReference to the ModelObjectCache");
        }
        backgroundPersist();
    }

    @Override
    public void persist() throws SQLException {
        if (!_shouldPersist) {
            return;
        }
        // The read lock blocks field changes during the save while still allowing concurrent
        // persist calls, and getAndSet lets only one of them write. The flag is set even when
        // _unpersisted skips the write, or when createOrUpdate throws, so another change is needed
        // before a retry.
        _readLock.lock();
        try {
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    getDao().createOrUpdate(this);
                }
                DpsLog.d(DATABASE, "%s %s@%x persisted.", this.getClass().getSimpleName(), _id, hashCode());
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        // Runs asynchronously, so the caller does not wait. An SQLException is logged with this
        // object's string form.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(
                            DATABASE,
                            e,
                            "Unable to persist content [%s]",
                            UnversionedReference.this);
                }
            }
        });
    }

    /**
     * The operation registry and key validation all go through the single delegate.
     */
    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    /** {@inheritDoc} **/
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /** {@inheritDoc} **/
    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    /** {@inheritDoc} **/
    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    /** {@inheritDoc} **/
    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
