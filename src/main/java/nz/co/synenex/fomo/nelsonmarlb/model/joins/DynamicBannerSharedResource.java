package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

/**
 * This class provides a reference between a DynamicBanner object and a Resource.
 */
@DatabaseTable
public class DynamicBannerSharedResource extends DynamicContentSharedResource {

    @Inject static PersistenceManager       _persistenceManager;
    static                 Dao<DynamicBannerSharedResource, Integer> _dao                = null;
    public static final    Object                            DATABASE_LOCK = new Object();

    /**
     * Creates the DAO on the first call and reuses it afterwards. _persistenceManager must already
     * be statically injected, or this call throws NullPointerException.
     */
    public static Dao<DynamicBannerSharedResource, Integer> getDao() throws SQLException {
        if (null == _dao) {
            _dao = _persistenceManager.createDao(DynamicBannerSharedResource.class, Integer.class);
        }
        return _dao;
    }



    DynamicBannerSharedResource() {}


    public DynamicBannerSharedResource(DynamicBanner dynamicBanner,
                                       Resource resource,
                                       UnversionedReference<SharedResource> sharedResource) {
        super(dynamicBanner, resource, sharedResource);
    }


    //region Persistent
    @Override public void persist() throws SQLException {
        _readLock.lock();
        try {
            // Writes at most once, because the first successful call flips _persisted. Rows loaded through
            // the no-arg constructor start as persisted, so they are never written here. If
            // _unpersisted is set, the object is still marked persisted but nothing is written.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                // All writes through this class's DAO are serialised on DATABASE_LOCK.
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
    //endregion
}
