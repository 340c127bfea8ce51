/*
 * Stores an account (id, title, permission list and preflight publications) as one row of an
 * ORMLite table, with both lists written as serialized column values. All instances share one DAO,
 * built on first use from the statically injected persistence manager, so that injection must
 * happen before getDao is called. After postConstruct the account sits in the DAO's object cache
 * and listens to each publication's logo-changed signal. A logo change clears the persisted flag,
 * so the next persist, direct or through backgroundPersist on the injected executor, writes the
 * row again.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.preflight;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {
    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "title")
    private String _title;

    /**
     * Stored with DataType.SERIALIZABLE, so each PreflightPublication goes through its own
     * writeObject/readObject, and readObject re-runs its init.
     */
    @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _permissions;

    @DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
    private ArrayList<PreflightPublication> _publications;

    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    BackgroundExecutor _executor;

    /**
     * Created on the first getDao call and then reused by every instance.
     */
    static Dao<MasterAccount, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<MasterAccount, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(MasterAccount.class);
        }
        return _dao;
    }

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * Set by postConstruct, and shouldPostConstruct returns its inverse, so postConstruct runs
     * once per instance.
     */
    private boolean _hasPostConstructed = false;

    public MasterAccount(){}

    /**
     * Keeps the passed lists themselves, so later changes to them by the caller show up here.
     */
    public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> pubs) {
        _id = id;
        _title = title;
        _permissions = permissions;
        _publications = pubs;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getPermissions() {
        return _permissions;
    }

    public List<PreflightPublication> getPublications() {
        return _publications;
    }

    /**
     * Whether the current state has been written to the database.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        // If the cache call fails, the exception is logged and the listener setup below still
        // runs.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
        }

        //listen for when logos have changed.
        for (PreflightPublication pub : _publications) {
            pub.getLogoChangedSignal().add(_publicationsChangedHandler);
        }
    }

    /**
     * Listens to every publication's logo signal and clears _persisted, so the next persist call
     * writes the changed publications.
     */
    private final Signal.Handler<String> _publicationsChangedHandler = new Signal.Handler<String>() {
        @Override
        public void onDispatch(String data) {
            //mark as needing to be persisted again if PreflightPublication logos have changed.
            //there is a background thread that checks & updates the logos
            //and dispatches a logoChanged signal when it does so.
            _persisted.set(false);
        }
    };

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * persist writes only while this is false.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet marks the state persisted before the write. For example, the first call
            // writes, a second call skips, and after a logo change clears the flag the next call
            // writes again. If createOrUpdate throws, the flag is already true, so a retry skips
            // until something clears it.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                // DATABASE_LOCK serializes MasterAccount writes across all instances, even though
                // each persist holds only its own read lock.
                synchronized (DATABASE_LOCK) {
                    getDao().createOrUpdate(this);
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", this.getClass().getSimpleName(), _id, hashCode());
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        // Runs persist on the injected executor. An SQLException is logged there and not passed
        // back to the caller.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MasterAccount.this.persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", this);
                }
            }
        });
    }

    @Override
    public int compareTo(MasterAccount another) {
        // Ordering ignores case, so "alpha" sorts before "Beta". A null title on either side
        // throws.
        return _title.compareToIgnoreCase(another._title);
    }
}
