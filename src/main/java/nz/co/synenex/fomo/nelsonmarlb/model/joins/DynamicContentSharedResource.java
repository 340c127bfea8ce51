/*
 * Abstract base for ORMLite rows that join a DynamicContent to an UnversionedReference to a
 * SharedResource, with each pair kept unique by a combined constraint on the two columns. A
 * subclass supplies the table, the DAO and persist(); this class holds the columns, the lock and
 * the flags those methods use. Rows built by the public constructor carry a Resource, which
 * postConstruct turns into the symbolic-link file. Rows reloaded by ORMLite already have that file
 * from its serialized column. The shared reference is loaded lazily, and the OperationOwner calls
 * go to a delegate.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwner;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwnerDelegate;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * This class provides a reference between a DynamicContent object and a Resource.
 */
public abstract class DynamicContentSharedResource implements OperationOwner, Persistent {

    @Inject SignalFactory          _signalFactory;
    private SignalFactory.SignalImpl<List<PropertyChange<DynamicContentSharedResource>>> _changedSignal;
    @Inject BackgroundExecutor     _executor;
    @Inject SharedResourceUtils    _sharedResourceUtils;


    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * Stored as a serialized File, so a reloaded row already has it and postConstruct does not
     * recompute it.
     */
    @DatabaseField(columnName = "symbolicLinkFrom", dataType = DataType.SERIALIZABLE)
    private File _symbolicLinkFrom = null;

    private boolean _hasPostConstructed = false;

    /**
     * Not a column: only the public constructor sets it, so it is null on rows reloaded from the
     * database.
     */
    private Resource _resource = null;

    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock         = _lock.readLock();
    protected final Lock _writeLock        = _lock.writeLock();

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * _persisted stops repeated writes, and _unpersisted, when set, makes persist() skip the
     * write; subclasses read both.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    protected final AtomicBoolean _hasLoadedDynamicContent = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);


    /**
     * uniqueCombo on both foreign columns makes the content and shared-resource pair unique, so
     * one content can reference a given shared resource at most once.
     */
    @DatabaseField(columnName = "dynamicContent",
            foreign = true,
            index = true,
            uniqueCombo = true)
    protected DynamicContent _dynamicContent;

    @DatabaseField(columnName = "sharedResource",
            foreign = true,
            uniqueCombo = true)
    private UnversionedReference<SharedResource> _sharedResource;


    /**
     * This constructor is used by ORMLite for reconstitution of this object.
     */
    DynamicContentSharedResource() {
        // Reloaded rows already exist in the table, so persist() must not insert them again.
        _persisted.set(true);
    }


    public DynamicContentSharedResource(DynamicContent dynamicContent,
                                        Resource resource,
                                        UnversionedReference<SharedResource> sharedResource) {
        _dynamicContent = dynamicContent;
        _resource = resource;
        _sharedResource = sharedResource;
    }


    //region PostConstruct
    @Override public boolean shouldPostConstruct() { return !_hasPostConstructed; }
    //endregion


    public UnversionedReference<SharedResource> getSharedResource() {
        // The flag object is also the monitor, so concurrent first callers wait for a single query
        // instead of each loading.
        synchronized(_hasLoadedSharedResource) {
            if (!_hasLoadedSharedResource.getAndSet(true) && null != _sharedResource) {
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    try {
                        // ORMLite fills a foreign field with an object holding only its id; this
                        // swaps it for the full row. A failed query leaves the id-only object in
                        // place, and because the flag is already set the load is not retried.
                        _sharedResource = UnversionedReference.getDao().queryForId(_sharedResource.getEntityId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _sharedResource;
        } finally {
            _readLock.unlock();
        }
    }


    public File getSymbolicLinkFrom() {
        _readLock.lock();
        try {
            return _symbolicLinkFrom;
        } finally {
            _readLock.unlock();
        }
    }


    //region PostConstruct
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        // If symbolicLinkFrom is not null, it was reconstituted from the database.

        if (null == _symbolicLinkFrom) {
            // Only new rows reach here, since reloaded rows have the column filled; the link is
            // derived from _resource, which only the public constructor sets.
            _symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(_resource);
        }

        // The signal is created here rather than at construction, so it exists only after
        // postConstruct has run.
        _changedSignal = _signalFactory.createSignal();
    }
    //endregion


    //region Operation Owner
    @Override public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
    //endregion
}
