/*
 * Stores the link between an article and a shared resource as an ORMLite table row, with a static
 * injected persistence manager supplying a lazily built DAO. persist writes each object's row at
 * most once, holding a read lock for the call and a class-wide lock around the write.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource {
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<ArticleSharedResource, Integer> _dao = null;

    /**
     * Shared by all instances so DAO writes of this table run one at a time.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
        // Needs the static manager injected first; the DAO is built on first use and then reused.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }

        return _dao;
    }

    /** Default constructor for the purpose of ORMLite creating an empty object */
    ArticleSharedResource() {
    }

    public ArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> sharedResource) {
        super(article, resource, sharedResource);
    }

    @Override
    public void persist() throws SQLException {
        // Released in finally, so the lock is freed on early return and on a failed write.
        _readLock.lock();

        try {
            // getAndSet marks the row persisted in the same step, so only the first successful call writes.
            // Once _unpersisted is set, nothing is written.
            if (_persisted.getAndSet(true) || _unpersisted.get()) {
                return;
            }

            synchronized (DATABASE_LOCK) {
                try {
                    getDao().createOrUpdate(this);
                } catch (SQLException e) {
                    // Clears the flag set by getAndSet so a later persist call can retry the
                    // write.
                    _persisted.set(false);
                    throw e;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
