/*
 * Holds one contiguous, cursor-paged run of collection elements for a collection and keeps it in
 * sync with the database through ORMLite. A chunk is either read back from the database, with its
 * elements loaded lazily by chunk and collection id, or built from a descriptor through init.
 * loadMore fetches the page named by the next or prev cursor, parses it, and passes it to
 * consumeDescriptor. consumeDescriptor creates the entities, inserts the elements at the front or
 * back, persists them, updates the cursors and asks the owning chunk list to merge overlaps.
 * handleUpdate then reports the change to the chunk list and fires the elements-added signal. A
 * read/write lock guards the cursors and the id, while a separate monitor guards the element
 * lists.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.BannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicBannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ElementsDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwnerDelegate;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

import okhttp3.ResponseBody;

/**
 * A paged chunk of {@link CollectionElement}s belonging to a Collection. More
 * pages are loaded through the prev and next cursors and the chunk is merged
 * with the other chunks of its Collection when they overlap.
 */
@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement>
{
    /**
     * Shared DAO for every chunk. It is created on first use from the statically injected
     * persistence manager and kept after that.
     */
    static Dao<PagedChunk, String> _dao = null;
    static public Dao<PagedChunk, String> getDao() throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(PagedChunk.class);
        return _dao;
    }

    /**
     * Writes and deletes of chunk rows synchronize on this lock, so only one thread at a time runs
     * a DAO write for any chunk.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;

    /**
     * The read lock guards reads of _id and the cursors, and the write lock guards cursor changes
     * and unpersist. The element lists use _elementsLock instead.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * This is the {@link DatabaseField} that represents the id of the chunk in
     * the database.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected int _id;

    /** The prev cursor. */
    @DatabaseField(columnName = "prevPage")
    private String _prevPage;

    /** The next cursor. */
    @DatabaseField(columnName = "nextPage")
    private String _nextPage;

    /**
     * This is the total number of {@link CollectionElement}s expected in this
     * chunk.
     */
    @DatabaseField(columnName = "totalSize")
    private int _totalSize;

    /**
     * This is the page size of the initial payload.
     */
    @DatabaseField(columnName = "pageSize")
    private int _pageSize;

    /**
     * Instance dependencies set by the inject adapter after construction. They are null until
     * injectMembers has run.
     */
    @Inject DatabaseUtils _databaseUtils;
    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntitlementService _entitlementService;
    @Inject EntitlementHelper _entitlementHelper;
    @Inject SettingsService _settingsService;
    @Inject ExceptionUtils _exceptionUtils;
    @Inject BackgroundExecutor _executor;

    /**
     * Monitor for _elements and _viewableElements. The getters hold it while loading or rebuilding
     * and release it before returning the live list.
     */
    private final Object _elementsLock = new Object();
    private boolean _hasPostConstructed = false;
    /**
     * True means there are no unsaved changes. Setters and init clear it, and persist sets it
     * again.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * True means the row was deleted or the chunk is never to be stored. persist skips such chunks
     * even when they are dirty.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    private boolean _isComplete = false;
    private final LinkedList<CollectionElement> _elements = new LinkedList<>();
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);
    /**
     * Runs when each instance is built and calls the static _signalFactory, so static injection
     * has to be done first.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();
    /**
     * Holds only the elements whose isViewable() is true, in the same order as _elements.
     */
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<>();
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);
    /**
     * Tracks the operations that own this chunk. validateKey relies on it to gate loadMore.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /** The Chunks. */
    private IChunkList _chunks;

    /** The Collection. */
    @DatabaseField(columnName = "collectionId", foreign = true)
    private Collection _collection;

    /** No-args constructor used for chunks loaded from the database, which start out persisted. */
    public PagedChunk()
    {
        super();
        _persisted.set(true);
    }

    /**
     * Builds a chunk in memory for an existing chunk list. Its elements count as loaded, so
     * getElements never queries the database for it. Passing persisted=false marks it unpersisted,
     * which makes persist a no-op for it.
     */
    public PagedChunk(CollectionChunks collectionChunks, boolean persisted)
    {
        this._chunks = collectionChunks;
        this._collection = collectionChunks.getCollection();
        this._unpersisted.set(!persisted);
        this._hasLoadedElements.set(true);
    }

    /**
     * Initializes the Chunk with the {@link CollectionElement}s from the given
     * {@link ElementsDescriptor}.
     */
    public void init(ElementsDescriptor elements)
    {
        // Consumes the descriptor as INIT, so both cursors are taken from it and no elements-added
        // signal fires. The sizes are set after this call.
        PagedChunkUpdater chunkUpdater = consumeDescriptor(elements, LoadMoreOption.INIT);
        this.handleUpdate(chunkUpdater);
        // A missing total count becomes Integer.MAX_VALUE, which stands for an unbounded size.
        // pageSize is the number of elements in this first payload.
        this._totalSize = elements.totalNumberOfItems != null ? elements.totalNumberOfItems : Integer.MAX_VALUE;
        this._pageSize = elements.elements.size();
        // mark the chunk as dirty
        _persisted.set(false);
    }

    /**
     * Replaces the elements with a list that is already built and marks it as loaded. Total and
     * page size both equal its length, for example 12 and 12, and the chunk is marked dirty.
     */
    public void init(List<CollectionElement> elements)
    {
        synchronized (_elementsLock)
        {
            this._hasLoadedElements.set(true);
            _elements.clear();
            _elements.addAll(elements);
        }
        // The size is read after the monitor is released.
        this._totalSize = _elements.size();
        this._pageSize = _totalSize;
        this._persisted.set(false);
    }

    /**
     * Returns the id of the chunk. It is used to query the elements belonging
     * to this chunk.
     *
     * @return the id
     */
    @Override
    public int getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Returns the prev page cursor.
     *
     * @return the prev page
     */
    @Override
    public String getPrevPage()
    {
        _readLock.lock();
        try
        {
            return _prevPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Sets the prev page.
     *
     * @param prevPage the new prev page
     */
    public void setPrevPage(String prevPage)
    {
        _writeLock.lock();
        try
        {
            this._prevPage = prevPage;
            this._persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Returns the next page cursor.
     *
     * @return the next page
     */
    @Override
    public String getNextPage()
    {
        _readLock.lock();
        try
        {
            return _nextPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Sets the next page.
     *
     * @param nextPage the new next page
     */
    public void setNextPage(String nextPage)
    {
        _writeLock.lock();
        try
        {
            this._nextPage = nextPage;
            this._persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Called once after ORMLite loads a row. It takes the chunk list from the collection when no
     * list was supplied to the constructor.
     */
    @Override
    public void postConstruct()
    {
        this._hasPostConstructed = true;
        if ((_chunks == null) && (_collection != null)) _chunks = _collection.getChunks();
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    /**
     * Chunks of search collections, and chunks with no collection, are never stored.
     */
    @Override
    public void persist() throws SQLException
    {
        if ((_collection == null) || _collection.isSearch()) return;

        _readLock.lock();
        try
        {
            // getAndSet sets the clean flag whether or not a write happens. A dirty chunk that is
            // also unpersisted ends up clean without being written.
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
                synchronized (DATABASE_LOCK)
                {
                    getDao().createOrUpdate(this);
                }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Deletes the row at most once. The first call sets _unpersisted, so later calls do nothing.
     */
    public void unpersist() throws SQLException
    {
        if ((_collection == null) || _collection.isSearch()) return;

        _writeLock.lock();
        try
        {
            if (!_unpersisted.getAndSet(true))
            {
                synchronized (DATABASE_LOCK)
                {
                    getDao().delete(this);
                }
                _persisted.set(true); // once unpersisted, the chunk must not be persisted again
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /** Loads all the elements lazily, if necessary. */
    @Override
    public LinkedList<CollectionElement> getElements()
    {
        synchronized (_elementsLock)
        {
            // The loaded flag flips before the query runs. If the query throws, the list stays
            // empty and is not queried again.
            if (!_hasLoadedElements.getAndSet(true))
                synchronized (CollectionElement.DATABASE_LOCK)
                {
                    try
                    {
                        // Loads this chunk's rows in ascending index order, filtered by both
                        // collection and chunk id.
                        List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
                            .orderBy("index", true).where().eq("collectionId", _collection)
                            .and().eq("chunkId", _id).query();
                        _elements.clear();
                        _elements.addAll(elements);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: %s", _collection);
                    }
                }
        }

        // Returns the live list, not a copy. Callers such as consumeDescriptor change it directly,
        // and the caller no longer holds the monitor while using it.
        return _elements;
    }

    /**
     * A snapshot that is safe to iterate while the chunk keeps changing.
     */
    @Override
    public List<CollectionElement> getElementsClone()
    {
        synchronized (_elementsLock)
        {
            LinkedList<CollectionElement> list = getElements();
            return new ArrayList<>(list);
        }
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements()
    {
        synchronized (_elementsLock)
        {
            // Builds the viewable list only on first access. After that it changes only when
            // updateViewableElementsList is called again, for example after a page is added.
            if (!_hasLoadedViewableElements.getAndSet(true)) updateViewableElementsList();
        }
        return _viewableElements;
    }

    /**
     * Rebuilds the viewable list from getElements, which may trigger the lazy database load first.
     */
    void updateViewableElementsList()
    {
        synchronized (_elementsLock)
        {
            _viewableElements.clear();
            for (CollectionElement ce : getElements())
                if (ce.isViewable()) _viewableElements.add(ce);
        }
    }

    @Override
    public int currentSize()
    {
        return getElements().size();
    }

    @Override
    public int currentViewableSize()
    {
        return getViewableElements().size();
    }

    /**
     * For a chunk built from a descriptor, this may be Integer.MAX_VALUE when the server sent no
     * total.
     */
    @Override
    public int totalSize()
    {
        return _totalSize;
    }

    @Override
    public int pageSize()
    {
        return _pageSize;
    }

    @Override
    public boolean isEmpty()
    {
        return getElements().isEmpty();
    }

    /**
     * Indexes into the viewable list, not the full element list, so positions differ wherever
     * hidden elements come before the requested one.
     */
    @Override
    public CollectionElement getViewableElement(int index)
    {
        return getViewableElements().get(index);
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal()
    {
        return _elementsAddedSignal;
    }

    /** Returns an iterator for the chunk elements. */
    @Override
    public Iterator<CollectionElement> iterator()
    {
        return getElements().iterator();
    }

    /**
     * Will return true if there are no next or prev chunks that still need to
     * be fetched. This may not be true if a chunk was just deserialized from
     * the database and there are next or prev pages.
     */
    @Override
    public boolean isComplete()
    {
        // The result is cached once it becomes true, so setting a cursor again later does not make
        // the chunk incomplete.
        if (!_isComplete) _isComplete = (getPrevPage() == null) && (getNextPage() == null);
        return _isComplete;
    }

    /**
     * Loads the next or previous page. The caller must hold the modification key.
     *
     * @throws DistributionException
     */
    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException
    {
        // Only the holder of the key issued through the operation owner delegate may page this
        // chunk.
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // NEXT reads the next cursor, and every other option reads prev. A null cursor means there
        // is nothing to load, so the method returns without doing anything.
        String loadMore = option == LoadMoreOption.NEXT ? getNextPage() : getPrevPage();
        if (loadMore != null)
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", option,
                _collection == null ? null : _collection.getName());

            EntitlementHelper.TokenResponse tokenResponse = null;

            try
            {
                // The cursor is turned into a full delivery URL by the settings service.
                String url = _settingsService.createDeliveryUrl(loadMore);

                // Search collections ask for the search-elements media type, and all other
                // collections ask for the view-elements type.
                String mimeType = _collection.isSearch() ? VersionedEntityMimeTypes.SEARCH_ELEMENTS : VersionedEntityMimeTypes.VIEW_ELEMENTS;

                tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _collection, mimeType);

                ResponseBody body = tokenResponse.response.body();

                try
                {
                    // A non-2xx response turns into BAD_RESPONSE with the request URL and status
                    // code. The finally block still closes the body.
                    if (!tokenResponse.response.isSuccessful())
                    {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "There was a problem requesting a page from a paged collection", null, tokenResponse.requestUrl, tokenResponse.response.code());
                    }

                    // Parsing and merging happen while the response body is still open.
                    ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());
                    // Consume the descriptor
                    PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, option);
                    this.handleUpdate(chunkUpdater);
                }
                finally
                {
                    if (body != null) body.close();
                }
            }
            catch (IOException e)
            {
                // I/O failures from the request or parsing are rethrown as a DistributionException
                // built by the exception utils.
                throw _exceptionUtils.convertIOException(e);
            }
            catch (EntityDeliveryServiceParserException e)
            {
                // tokenResponse is always set here, because parsing runs only after the request
                // has returned.
                throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, tokenResponse.requestUrl, -1);
            }
        }
    }

    /**
     * Consumes the given {@link ElementsDescriptor}, adding its elements to the
     * chunk at the front or back depending on the option, and returns the
     * resulting update.
     */
    private PagedChunkUpdater consumeDescriptor(final ElementsDescriptor elementsDesc, LoadMoreOption option)
    {
        // Returns the updater for handleUpdate. Its elementsAdded field is filled only when the
        // element count grew.
        DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", elementsDesc.elements.size(), option);

        final PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, option);

        LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<>();
        List<ContentElement> pagedElementsAdded = new ArrayList<>();
        Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<>();

        // First pass: resolve each descriptor to a content entity. Article, collection, banner and
        // dynamic banner descriptors are handled, and any other type is skipped.
        for (ContentDescriptor descriptor : elementsDesc.elements)
        {
            final ContentElement<?> elementToAdd;
            if (descriptor instanceof ArticleDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);
            }
            else if (descriptor instanceof CollectionDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) descriptor);
                _entityFactory.getAndUpdateUnversionedReference(elementToAdd);
            }
            else if (descriptor instanceof BannerDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor) descriptor);
            }
            else if (descriptor instanceof DynamicBannerDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateDynamicBanner((DynamicBannerDescriptor) descriptor);
            }
            else
            {
                elementToAdd = null;
            }

            // Only entities whose descriptor has a cardTemplate link are kept, because that link
            // is needed to pick a card template in the second pass.
            if (elementToAdd != null && descriptor.links.get("cardTemplate") != null)
            {
                pagedElementsAdded.add(elementToAdd);
                elementsAddedMap.put(elementToAdd, descriptor);
            }
        }

        if (pagedElementsAdded.isEmpty())
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
        }
        else
        {
            CollectionElement firstElement = null;
            CollectionElement lastElement = null;
            LinkedList<CollectionElement> elements = getElements();

            // Remembers the current edges before anything is inserted. They are used later to
            // slice out the added elements.
            if (elements != null && !elements.isEmpty())
            {
                firstElement = elements.getFirst();// keep the current first
                lastElement = elements.getLast();
            }

            int startIndex = 0;
            // PREV makes room at the front by shifting every existing index up by the page length
            // and saving the shifted rows. For example, with indexes 0 to 4 and three new
            // elements, the old rows become 3 to 7. Other options append starting at the current
            // size.
            if (LoadMoreOption.PREV == option)
            {
                int offset = pagedElementsAdded.size();
                for (CollectionElement element : getElements())
                {
                    int index = element.getIndex();
                    element.setIndex(index + offset);
                }
                _databaseUtils.persistCollectionElementsInBatch(getElements());
            }
            else
            {
                startIndex = getElements().size();
            }

            // Maps each card template in the collection's layout by name so that every element can
            // find its template.
            Map<String, CardTemplate> cardMap = new HashMap<>();
            for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
            {
                CardTemplate template = layoutTemplate.getCardTemplate();
                cardMap.put(template.getName(), template);
            }

            for (ContentElement element : pagedElementsAdded)
            {
                ContentDescriptor descriptor = elementsAddedMap.get(element);

                LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
                // The template is found by the link's entityName. A name that is not in the layout
                // gives a null template.
                CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));

                CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, element, _id, startIndex, descriptor.sortValue, cardTemplate);
                // Inserting at a rising startIndex keeps the server's order. For PREV that means
                // positions 0, 1, 2 and so on, ahead of the shifted elements.
                this.getElements().add(startIndex, collectionElement);
                startIndex++;
                collectionElementsAdded.add(collectionElement);
            }

            // Content entities are saved before the collection elements that refer to them.
            _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

            // INIT takes both cursors from the payload, NEXT updates only next, and PREV updates
            // only prev. A missing link clears its cursor, which marks that end as finished.
            if (LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option)
            {
                LinkDescriptor next = null;
                if (elementsDesc.links != null && elementsDesc.links.containsKey("next"))
                    next = elementsDesc.links.get("next");
                this.setNextPage(next != null ? next.href : null);
            }
            if (LoadMoreOption.PREV == option || LoadMoreOption.INIT == option)
            {
                LinkDescriptor prev = null;
                if (elementsDesc.links != null && elementsDesc.links.containsKey("prev"))
                    prev = elementsDesc.links.get("prev");
                this.setPrevPage(prev != null ? prev.href : null);
            }

            /*
             * Update with new prev and next pages prior to calling mergeChunkIfOverlapped() so
             * that the chunk can be merged or appended.
             */
            _chunks.mergeChunkIfOverlapped(chunkUpdater);

            final List<CollectionElement> elementsAdded;

            try
            {
                // A failed save is only logged. The in-memory chunk keeps the new page.
                persist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "persist chunk failed");
            }

            if (LoadMoreOption.PREV == option)
            {
                // firstElement's index was already shifted by the page length. For example, with
                // old indexes starting at 0 and three new elements, subList(0, 3) is the prepended
                // page. This relies on indexes matching list positions.
                if (firstElement == null) elementsAdded = elements;
                else elementsAdded = elements.subList(0, firstElement.getIndex());
            }
            else
            {
                if (lastElement == null) elementsAdded = elements;
                else elementsAdded = elements.subList(lastElement.getIndex() + 1, elements.size());
            }

            // When nothing was added, elementsAdded stays null on the updater and no signal or
            // entitlement prefetch follows.
            if (elementsAdded.size() > 0)
            {
                updateViewableElementsList();
                chunkUpdater.elementsAdded = elementsAdded;

                // Determine if anything that might need an entitlement was added to the chunk
                List<String> productIds = new ArrayList<>();

                // Only added elements that are themselves collections add product ids to prefetch.
                for (CollectionElement collectionElement : elementsAdded)
                {
                    ContentElement<?> contentElement = collectionElement.getContentElement();
                    if (contentElement instanceof Collection)
                    {
                        productIds.addAll(contentElement.getProductIds());
                    }
                }

                // Prefetching runs on the background executor, so a slow or failing entitlement
                // call does not delay paging. Failures are only logged.
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            _entitlementService.prefetchEntitlements(productIds);
                        }
                        catch (IOException e)
                        {
                            DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to prefetch entitlements for new page");
                        }
                    }
                });
            }
        }

        return chunkUpdater;
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);
    }

    /**
     * Checks the key against the operation owner delegate; loadMore calls this before it touches
     * the network.
     */
    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    @Override
    public String toString()
    {
        // Reads _elements directly rather than through getElements, so printing a chunk never
        // triggers a database load.
        return "[" + getClass().getSimpleName() + ":" + hashCode() + ", collection=" + ((_collection == null) ? null : _collection.getName()) + ", id=" + _id + ", size:" + _elements.size() + "]";
    }

    /** Handles updating the chunk associated with this update. */
    private void handleUpdate(PagedChunkUpdater updater)
    {
        // The chunk list always sees the update first. The signal fires only for NEXT or PREV
        // loads that added elements: PREV is reported at the FRONT and NEXT at the BACK.
        _chunks.handleUpdate(updater);
        if ((LoadMoreOption.INIT != updater.loadOption) && (updater.elementsAdded != null))
        {
            ChunkElementsAddedData addedData = new ChunkElementsAddedData(this, updater.elementsAdded, (updater.loadOption == LoadMoreOption.PREV) ? ChunkElementsAddedData.LocationAdded.FRONT
                : ChunkElementsAddedData.LocationAdded.BACK);
            _elementsAddedSignal.dispatch(addedData);
        }
    }
}
