package nz.co.synenex.fomo.nelsonmarlb.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Hands out the ORMLite DAOs of the app's database. Each table is created the first time its
 * DAO is asked for (the open helper creates none), and every DAO shares the ModelObjectCache, so
 * a row loaded twice is one object and loaded objects are injected and post-constructed. The
 * open helper is fetched on first use: the static injections hand this manager out before the
 * services the helper's upgrade path needs are ready.
 */
@Singleton
public class PersistenceManager {
	@Inject
	Lazy<ApplicationOpenHelper> _openHelper;

	@Inject
	ModelObjectCache _objectCache;

	@Inject
	public PersistenceManager() {
	}

	/**
	 * For a table keyed by a String id.
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
		return createDao(clazz, String.class);
	}

	/**
	 * For an entity table, whose String ids are "typeName::::selfHref".
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz, String typeName) throws SQLException {
		// typeName is only logged; the DAO is the same as for any String-keyed table.
		DpsLog.v(DpsLogCategory.DATABASE, "Creating DAO for %s entities", typeName);
		return createDao(clazz, String.class);
	}

	/**
	 * Synchronized so table creation and DAO setup happen for one caller at a time.
	 */
	public synchronized <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
		ConnectionSource connectionSource = _openHelper.get().getConnectionSource();
		TableUtils.createTableIfNotExists(connectionSource, clazz);
		Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);
		// Every DAO must get this cache, or the rows it loads become separate objects that are
		// never injected.
		dao.setObjectCache(_objectCache);
		return dao;
	}

	/**
	 * Deletes every row of the table.
	 */
	public void clearTable(Class<?> clazz) throws SQLException {
		// The table itself stays, so its DAO remains usable.
		TableUtils.clearTable(_openHelper.get().getConnectionSource(), clazz);
	}
}
