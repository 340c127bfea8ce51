/*
 * ORMLite join row linking a Layout to a CardTemplate, with each pair unique and indexed together.
 * Both foreign objects are loaded lazily from their own DAOs on first access, each under its
 * class's DATABASE_LOCK. postConstruct subscribes to the card template's changed signal, so a
 * width or height change invalidates the layout; it loads the card template first if needed.
 * persist() inserts or updates the row at most once, under this class's DATABASE_LOCK, and skips
 * the write for reloaded rows and for rows marked unpersisted.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

/**
 * This class represents a join between Layout and CardTemplate.
 */
@DatabaseTable
public class LayoutCardTemplate implements Persistent {

    @Inject static PersistenceManager           _persistenceManager;
    /**
     * Created on the first getDao call, so the injected static _persistenceManager must be set
     * before that call.
     */
    static                 Dao<LayoutCardTemplate, Integer> _dao                 = null;
    public static final    Object                           DATABASE_LOCK = new Object();

    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
        if (null == _dao) {
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
        }
        return _dao;
    }


    @DatabaseField(generatedId = true)
    private int _id;

    private boolean _hasPostConstructed = false;
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock         = _lock.readLock();
    protected final Lock _writeLock        = _lock.writeLock();

    /**
     * Each flag flips on the first getter call, so the database is queried at most once per
     * reference.
     */
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);

    private AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Property names are matched exactly and any other change is ignored; several matching changes
     * in one batch each call invalidate.
     */
    private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {
        @Override public void onDispatch(List<PropertyChange<CardTemplate>> data) {
            for (PropertyChange<CardTemplate> change : data) {
                if (0 == change.getPropertyName().compareTo("width")
                    || 0 == change.getPropertyName().compareTo("height")) {
                    getLayout().invalidate();
                }
            }
        }
    };


    /**
     * Both foreign columns share indexName queryIndex, which makes one composite index, and
     * uniqueCombo forbids a second row for the same pair.
     */
    @DatabaseField(columnName = "layoutId",
            foreign = true,
            indexName = "queryIndex",
            uniqueCombo = true)
    private Layout _layout;

    @DatabaseField(columnName = "cardTemplateId",
            foreign = true,
            indexName = "queryIndex",
            uniqueCombo = true)
    private CardTemplate _cardTemplate;


    /**
     * This constructor is used by ORMLite for reconstitution of this object.
     */
    LayoutCardTemplate() {
        // Reloaded rows already exist, so persist() skips them; their foreign fields hold id-only
        // objects until the getters load them.
        _persisted.set(true);
    }

    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        _layout = layout;
        _cardTemplate = cardTemplate;

        // The caller passed full objects, so the getters must not replace them with database
        // reads.
        _hasLoadedLayout.set(true);
        _hasLoadedCardTemplate.set(true);
    }


    public Layout getLayout() {
        if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    // Swaps the id-only object for the full row. On SQLException the flag stays
                    // set, so the id-only object is kept and never reloaded.
                    _layout = Layout.getDao().queryForId(_layout.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                }
            }
        }

        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate() {
        if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }
    }


    //region PostConstruct
    @Override
    public boolean shouldPostConstruct() { return !_hasPostConstructed; }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // Goes through getCardTemplate, so a reloaded row subscribes to the template after it has
        // been loaded from the database.
        getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
    }
    //endregion


    //region Persistent
    @Override public void persist() throws SQLException {
        _readLock.lock();
        try {
            // _persisted is set before the write and stays set if createOrUpdate throws, so the
            // exception reaches the caller and later calls write nothing.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    getDao().createOrUpdate(this);
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
    //endregion
}
