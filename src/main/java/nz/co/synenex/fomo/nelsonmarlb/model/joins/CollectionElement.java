/*
 * Stores and exposes the link between a Collection and one child content element, kept in a
 * database table and keyed by collection, chunk and index. Static injection supplies the
 * persistence manager behind the lazily created DAO. Member injection and then postConstruct
 * supply the signal, executor and entity factory, and postConstruct must run before any setter
 * that dispatches a change. Fields are guarded by a read-write lock, and the parent collection and
 * card template are reloaded from the database on first access. The chunk, index and
 * scroll-position setters clear a persisted flag, so persist writes the row only after such a
 * change, and unpersist deletes the row at most once.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.ScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwner;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwnerDelegate;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * CollectionElement is an intermediate class that joins a Collection to one of its children (a ContentElement),
 * holding the per-child data such as chunk, index, sort value, card template and scroll position.
 */
@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {

    /**
     * Creates the DAO on the first call through the statically injected persistence manager and
     * caches it in _dao for later calls, so static injection must have run before the first call.
     */
    public static Dao<CollectionElement, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }
        return _dao;
    }
    static Dao<CollectionElement, Integer> _dao = null;

    /**
     * Monitor held around this class's DAO writes, both createOrUpdate in persist and delete in
     * unpersist, so those writes to the table do not run at the same time.
     */
    public static final Object DATABASE_LOCK = new Object();
    @Inject static PersistenceManager _persistenceManager;

    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;


    /**
     * Internal ID used by database
     */
    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * collectionId, chunkId and index form a unique combination, so no two rows can hold the same
     * slot of one collection; with contentElementId they also make up contentQueryIndex. Only the
     * collection's id is stored, so a row read back holds an id-only Collection until
     * getCollection reloads it.
     */
    @DatabaseField(columnName = "collectionId", uniqueCombo = true, foreign = true,
            indexName = "contentQueryIndex")
    private Collection _collection;

    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    /**
     * Together with the identifier, the stored type lets getContentElement look the element up
     * again, and through isVersioned it decides between a versioned element and an unversioned
     * reference.
     */
    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    @DatabaseField(columnName = "chunkId", uniqueCombo = true, indexName = "contentQueryIndex")
    private int _chunkId;

    @DatabaseField(columnName = "index", uniqueCombo = true, indexName = "contentQueryIndex")
    private int _index;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;

    /**
     * Cached unversioned reference, loaded by _contentElementIdentifier on first use or resolved
     * in postConstruct; it is used only for the VIEW and FILTERED_COLLECTION types.
     */
    private UnversionedReference<ContentElement> _unversionedContentElement = null;
    private ContentElement<?> _versionedContentElement = null;
    private boolean _hasPostConstructed = false;

    /**
     * The read lock guards getters and persist; the write lock guards the setters, unpersist and
     * operation registration.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * Stays null until postConstruct, so every dispatching setter needs postConstruct to have run.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;

    private Card _card = null;
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Both flags start false for rows read from the database, whose foreign fields hold only an
     * id; the full constructor sets them true because it receives complete objects.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);

    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);

    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
    /**
     * _persisted true means no write is pending. _unpersisted true means the row was deleted or
     * must not be written.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private boolean _isReady = false;

    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    private boolean _isPaywallShown = false;

    /**
     * Holds the content element when it is sideloaded; it is returned in preference to the stored reference.
     */
    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * No-argument constructor used by ORMLite and injection; the element counts as already persisted.
     */
    CollectionElement() {
        // A row loaded by ORMLite already matches the database, so persist does nothing until a
        // setter clears this flag.
        _persisted.set(true);
    }

    /**
     * persisted=false sets _unpersisted, which makes persist skip the write and unpersist skip the
     * delete; persisted=true leaves both flags false, so the first persist call writes the row.
     */
    public CollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int index,
            String sortValue, CardTemplate cardTemplate, boolean persisted) {

        _collection = collection;
        _versionedContentElement = contentElement;
        _contentElementIdentifier = getIdentifier(contentElement);
        _contentElementType = EntityType.parse(contentElement);
        _chunkId = chunkId;
        _index = index;
        _sortValue = sortValue;
        _cardTemplate = cardTemplate;
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        _unpersisted.set(!persisted);

        // A sideloaded element is returned directly by getContentElement with no database lookup,
        // and it stops isTopLevelCollection from reporting true.
        if (contentElement.isSideloaded()) {
            _sideloadedContentElement = contentElement;
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Articles, banners and dynamic banners are identified by getId, collections by getEntityId;
     * any other type yields null.
     */
    private String getIdentifier(ContentElement element) {
        String id = null;
        if (element instanceof Article) {
            id = element.getId();
        } else if (element instanceof Banner) {
            id = element.getId();
        } else if (element instanceof DynamicBanner) {
            id = element.getId();
        } else if (element instanceof Collection) {
            id = element.getEntityId();
        }
        return id;
    }

    public Collection getCollection() {
        // Synchronizing on the flag makes concurrent first callers wait for the load. The flag is
        // set before the query, so a failed query is only logged, is not retried, and the id-only
        // Collection is returned from then on.
        synchronized (_hasLoadedCollection) {
            if (!_hasLoadedCollection.getAndSet(true)) {
                if (_collection != null) {
                    synchronized (Collection.DATABASE_LOCK) {
                        try {
                            _collection = Collection.getDao().queryForId(_collection.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
                        }
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _collection;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A sideloaded element takes precedence over stored data. Versioned types are queried once by
     * identifier and type name and then cached; unversioned types return the reference's current
     * element. On SQLException the error is logged and null is returned.
     */
    public ContentElement<?> getContentElement() {
        if (_sideloadedContentElement != null) {
            return _sideloadedContentElement;
        }

        _readLock.lock();
        try {
            if (isVersioned()) {
                if (_versionedContentElement == null) {
                    _versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
                }
                return _versionedContentElement;
            } else {
                return getUnversionedReference().getCurrent();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
        } finally {
            _readLock.unlock();
        }
        return null;
    }

    public boolean isVersioned() {
        _readLock.lock();
        try {
            // VIEW, which is also logged as a warning, and FILTERED_COLLECTION are unversioned;
            // every other type is versioned.
            switch (_contentElementType) {
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                    return false;
                case FILTERED_COLLECTION:
                    return false;
                default:
                    return true;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void setChunkId(int id) {
        _writeLock.lock();
        try {
            _chunkId = id;
            // Marks the row dirty so that the next persist writes the new chunk id; setIndex does
            // the same for the index.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public int getChunkId() {
        _readLock.lock();
        try {
            return _chunkId;
        } finally {
            _readLock.unlock();
        }
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public void setIndex(int index) {
        _writeLock.lock();
        try {
            _index = index;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Only banners and dynamic banners are excluded; any other element, including a null one,
     * counts as viewable.
     */
    public boolean isViewable() {
        ContentElement<?> contentElement = getContentElement();
        return !(contentElement instanceof Banner) && !(contentElement instanceof DynamicBanner);
    }

    public int getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSortValue() {
        _readLock.lock();
        try {
            return _sortValue;
        } finally {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate() {
        // Does the same one-time reload as getCollection, but for the card template, under
        // CardTemplate's database lock.
        synchronized (_hasLoadedCardTemplate) {
            if (!_hasLoadedCardTemplate.getAndSet(true)) {
                if (_cardTemplate != null) {
                    synchronized (CardTemplate.DATABASE_LOCK) {
                        try {
                            _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                        }
                    }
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

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
        return _changedSignal;
    }

    public UnversionedReference<ContentElement> getUnversionedReference() {
        // The query runs under UnversionedReference's lock, and its result is cached. If the query
        // fails, the field stays null and the next call queries again.
        if (_unversionedContentElement == null) {
            try {
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    _unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
            }
        }
        return _unversionedContentElement;
    }

    public void backgroundPersist() {
        // Runs persist on the injected executor; an SQLException is only logged at debug level.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    public void resetScrollPosition() {
        // A null new position never sets requiresDispatch, and forceSignalDispatch is false here,
        // so no change signal is sent; the cleared position is written in the background.
        setScrollPosition(null,
                new NavigationController.ScrollDescriptor(this, false), false);
        backgroundPersist();
    }

    public void setScrollPosition(ScrollPosition newPosition, NavigationController.ScrollDescriptor descriptor,
            boolean forceSignalDispatch) {
        // An invalid non-null position is rejected before any state changes or any signal is sent.
        if (newPosition != null && !newPosition.isValid()) {
            DpsLog.e(DpsLogCategory.MODEL, "Scroll position is invalid. Ignoring. %s", newPosition);
            return;
        }

        // A signal goes out when forced, or when old and new positions are both non-null, unequal
        // and differ in their interval index window. Example: old null and new set, not forced,
        // means the position is stored and marked dirty but nothing is dispatched.
        boolean requiresDispatch = forceSignalDispatch;
        _writeLock.lock();
        // The old position is read after taking the write lock, so it matches the value being
        // replaced and the one reported in the signal.
        ScrollPosition oldPosition = _scrollPosition;
        try {
            if (_scrollPosition != null || newPosition != null) {
                if (_scrollPosition != null && newPosition != null) {
                    if (!_scrollPosition.equals(newPosition)) {
                        requiresDispatch |= !_scrollPosition.equalsIntervalIndexWindow(newPosition);
                        _scrollPosition = newPosition;
                        _persisted.set(false);
                    }
                } else {
                    _scrollPosition = newPosition;
                    _persisted.set(false);
                }
            }
        } finally {
            _writeLock.unlock();
        }

        // The log names the versioned element if there is one, otherwise the unversioned entity id
        // or, failing that, the raw identifier.
        if (_versionedContentElement != null) {
            DpsLog.v(DpsLogCategory.MODEL, "CollectionElement %s setScrollPosition %s",
                     _versionedContentElement.getName(), _scrollPosition);
        } else {
            DpsLog.v(DpsLogCategory.MODEL, "CollectionElement %s setScrollPosition %s",
                     _unversionedContentElement != null ? _unversionedContentElement.getEntityId()
                             : _contentElementIdentifier, _scrollPosition);
        }
        // The dispatch happens after the write lock is released, so listeners that read this
        // element do not wait on the lock.
        if (requiresDispatch) {
            _changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition",
                    oldPosition, newPosition, descriptor));
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    public void setReady(boolean ready) {
        List<PropertyChange<CollectionElement>> changeList = null;

        // The change list is dispatched only when the value flips. This flag is not a database
        // field, so persist never stores it.
        if (ready != _isReady) {
            changeList = PropertyChange.createList(this, "isReady", _isReady, ready);
            _isReady = ready;
        }

        if (changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isReady() {
        return _isReady;
    }

    public void setPaywallShown(boolean paywallShown) {
        List<PropertyChange<CollectionElement>> changeList = null;

        // Like isReady, this flag is dispatched only on a real change and is never stored.
        if (paywallShown != _isPaywallShown) {
            changeList = PropertyChange.createList(this, "isPaywallShown", _isPaywallShown, paywallShown);
            _isPaywallShown = paywallShown;
        }

        if (changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isPaywallShown() {
        return _isPaywallShown;
    }

    public boolean canUpdate() {
        // Versioned elements never report that they can update; unversioned ones defer to their
        // reference.
        return isVersioned() ? false : getUnversionedReference().canUpdate();
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // Creates the change signal that every dispatching setter relies on.
        _changedSignal = _signalFactory.createSignal();

        // Only a constructed element already has _versionedContentElement set, so unversioned
        // elements built with a content element get their shared reference from the entity
        // factory, keyed by entity id.
        if (_versionedContentElement != null && !isVersioned()) {
            _unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
        }

        // A stored scroll position can be invalid, so it is cleared here instead of being kept.
        if (_scrollPosition != null && !_scrollPosition.isValid()) {
            DpsLog.e(DpsLogCategory.MODEL, "We persisted an invalid scroll position to a CollectionElement. Clearing scroll position. %s",
                    _scrollPosition);
            _scrollPosition = null;
        }
    }

    /**
     * Do not persist CollectionElements that are part of a Search
     * @return should this CollectionElement be persisted?
     */
    private boolean shouldPersist() {
        // An element with no collection is persisted; only elements in a search collection are
        // skipped.
        return _collection == null || !_collection.isSearch();
    }

    @Override
    public void persist() throws SQLException {
        if (!shouldPersist()) {
            return;
        }

        _readLock.lock();
        try {
            // getAndSet marks the element persisted even when _unpersisted blocks the write, so
            // later calls do nothing until a setter clears the flag. The write runs under the read
            // lock, so setters wait for it to finish.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    getDao().createOrUpdate(this);
                }
            }
        } finally {
            _readLock.unlock();
        }

    }

    public void unpersist() throws SQLException {
        if (!shouldPersist()) {
            return;
        }

        _writeLock.lock();
        try {
            // Deletes at most once. Setting _persisted afterwards keeps a later persist from
            // re-creating the row.
            if (!_unpersisted.getAndSet(true)) {
                synchronized (DATABASE_LOCK) {
                    getDao().delete(this);
                }
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        // Registration and completion take the write lock so they do not overlap other writes to
        // this element; the current-operation query and validateKey call the delegate without the
        // lock.
        _writeLock.lock();
        try {
            _operationOwnerDelegate.registerOperation(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.operationComplete(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    public boolean isTopLevelCollection() {
        // Reads the field directly, not through getCollection, so no database reload happens; it
        // is true only when there is no parent collection and no sideloaded element.
        return (_collection == null && _sideloadedContentElement == null);
    }
}
