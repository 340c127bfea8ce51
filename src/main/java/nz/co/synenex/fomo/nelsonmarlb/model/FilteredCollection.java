/*
 * Wraps an unfiltered Collection and hands nearly all of its entity metadata, entitlement, refresh
 * and loading calls to that collection. It keeps its own id, pin state, download flags, storage
 * roots and last access time. The constructor copies these from a FilteredCollectionData record,
 * and persist() writes them back. Each setter needs a valid ModificationKey, takes the inherited
 * write lock and clears _persisted only when a value really changes, so the next persist() knows
 * it must save. Its chunk list is a filtered view built lazily from the wrapped collection's
 * chunks and the visibility map. The getOrCreate operation methods hand back a running operation
 * of the requested type if one exists, and build a new one otherwise.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAtTarget;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EdgeAuthToken;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.RefreshEntitlementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.RefreshOffersOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadMoreElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.ClearPinFlagsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionPagedChunksOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinInProgressOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinnedOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinnedWithErrorOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

public class FilteredCollection extends Collection implements Purgeable {

    ////////////////////////////////////////
    //Enums
    ////////////////////////////////////////
    public static enum PinState {
        /**
         * Each value is a separate bit, but isPinStateSet tests for equality and setPinState
         * replaces the whole field, so _pinState holds exactly one of these masks at a time rather
         * than a combination.
         */
        NONE(0x00),
        PIN_IN_PROGRESS(0x01),
        PINNED(0x02),
        PINNED_WITH_ERROR(0x04),
        PIN_IN_PROGRESS_SILENT(0x08);

        public final int mask;

        private PinState(int mask) {
            this.mask = mask;
        }
    }

    /**
     * These masks are ORed into _downloadFlags by setDownloaded. NOTHING has mask 0, so it adds no
     * bit, and isDownloaded treats it as meaning that no flag is set at all.
     */
    public static enum DownloadPart {
        NOTHING(0x00),
        DOWNLOAD_INITIATED(0x01),
        BROWSE_PAGE(0x02),
        PURGE_IN_PROGRESS(0x04);

        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    ////////////////////////////////////////
    //Attributes
    ////////////////////////////////////////
    protected String _localStorageId;
    /**
     * Changed only through setLastAccessedTime and saved into the data record on persist.
     */
    protected long _lastAccessedTime;
    /**
     * Holds a single PinState mask, for example 0x02 for PINNED; 0 means NONE.
     */
    protected int _pinState;
    /**
     * Holds an OR of DownloadPart masks, for example 0x03 when the download has been initiated and
     * the browse page is present.
     */
    protected int _downloadFlags;
    protected File _root;
    protected File _tempRoot;
    /**
     * Source of the persisted fields at construction, target of persist(), and holder of the
     * visibility map that filters the chunks.
     */
    private final FilteredCollectionData _filteredCollectionData;
    /**
     * Monitor that serialises the getOrCreate operation methods, so one caller's search of the
     * current operations and its creation of a new one do not interleave with another caller's.
     */
    private final Object _operationLock = new Object();
    /**
     * The collection being filtered; most getters and the update and load calls forward to it.
     */
    private Collection _unfilteredCollection = null;
    /**
     * Null until getChunks first builds it; setSideloadedCollectionElements builds it again.
     */
    private FilteredCollectionChunks _filteredChunks;

    /**
     * Set by the injection adapter after construction, not by the constructor.
     */
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Joins the simple class name, the selfHref and the visibility hash with '::::'. For selfHref
     * h and hash abc the result is FilteredCollection::::h::::abc; with no visibility response the
     * hash part becomes NO_HASH. isSame rebuilds a string of the same shape to compare ids.
     */
    public static String generateId(CollectionDescriptor descriptor) {
        return FilteredCollection.class.getSimpleName() + "::::"
                + descriptor.selfHref + "::::"
                + ((descriptor.contentVisibilityResponse == null) ? "NO_HASH" : descriptor.contentVisibilityResponse.hash);
    }

    /**
     * Loads the persisted state, _id included, straight away, so getId() already works when
     * postConstruct puts this object in the cache under that id.
     */
    public FilteredCollection(Collection unfilteredCollection, FilteredCollectionData filteredCollectionData) {
        _unfilteredCollection = unfilteredCollection;
        _filteredCollectionData = filteredCollectionData;
        loadDataFromPersistedFields();
    }

    public Collection getEdsCollection() {
        return _unfilteredCollection;
    }

    public FilteredCollectionData getFilteredCollectionData() {
        return _filteredCollectionData;
    }

    /**
     * An entity is hidden only when the visibility map has an entry for it set to false; a null
     * map or a missing key counts as visible. For example, the map {e1:false} hides e1 but shows
     * e2.
     */
    public boolean isVisible() {
        HashMap<String, Boolean> haspMap = _filteredCollectionData.getVisibilityMap();
        return haspMap == null || !haspMap.containsKey(getEntityId()) || haspMap.get(getEntityId());
    }


    ////////////////////////////////////////
    //Logic
    ////////////////////////////////////////
    public String getLocalStorageId() {
        // Each getter takes the read lock, so it sees values written by setters that hold the
        // write lock.
        _readLock.lock();
        try {
            return _localStorageId;
        } finally{
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }


    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }

    public void setLastAccessedTime(ModificationKey modificationKey, long time) {
        // The key is checked before any lock is taken; an unchanged time leaves _persisted alone,
        // so repeated calls with the same time cause no extra save.
        if (!validateKey(modificationKey))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            if (_lastAccessedTime != time) {
                _lastAccessedTime = time;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns true only if every listed part holds. With flags 0x03, asking for DOWNLOAD_INITIATED
     * and BROWSE_PAGE gives true, while adding PURGE_IN_PROGRESS gives false.
     */
    public boolean isDownloaded(final DownloadPart... parts) {
        boolean ret = false;

        _readLock.lock();
        try {
            // An empty argument list throws; the finally block still releases the read lock.
            if (parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            for (final DownloadPart part : parts) {
                // Set true at the start of each part, then cleared and the loop exited at the
                // first part that fails.
                ret = true;

                boolean partOK = false;

                switch (part) {
                    case NOTHING:
                        // NOTHING holds only when no flag at all is set, not merely when some bit
                        // is clear.
                        partOK = _downloadFlags == 0;
                        break;

                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        partOK = (_downloadFlags & part.mask) != 0;
                        break;

                    // Cannot be reached with the present enum values; an enum value added later
                    // without its own case would throw here.
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }

                if (!partOK) {
                    ret = false;
                    break;
                }
            }

            return ret;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Replaces the flags with the OR of the given parts instead of adding to them. For example,
     * flags 0x01 with parts (BROWSE_PAGE) become 0x02. Passing only NOTHING clears every flag,
     * while passing no parts at all leaves the flags unchanged.
     */
    public void setDownloaded(final ModificationKey modificationKey, DownloadPart... parts) {
        if (!validateKey(modificationKey))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            final int preUpdate = _downloadFlags;
            int newFlags = 0;

            for (DownloadPart item : parts) {
                switch (item) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        newFlags |= item.mask;
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + item);
                }
            }

            if (parts.length > 0)
                _downloadFlags = newFlags;

            // Compares against the value saved before the update, so persistence is flagged only
            // when the bits actually differ.
            if (preUpdate != _downloadFlags)
                _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Exact match, not a bit test: NONE is true only when the state is 0, and PINNED fails if the
     * stored value is any other mask.
     */
    public boolean isPinStateSet(PinState pinState) {
        _readLock.lock();
        try {
            return _pinState == pinState.mask;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The change record is built under the write lock, but the signal is sent only after the lock
     * is released, so listeners do not run while this collection's write lock is held.
     */
    public void setPinState(ModificationKey modificationKey, Object caller, PinState pinState) {
        if(!validateKey(modificationKey))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        List<PropertyChange<Collection>> changeSet = new ArrayList<PropertyChange<Collection>>();

        _writeLock.lock();
        try {
            final int oldPinState = _pinState;

            _pinState = pinState.mask;

            if (oldPinState != _pinState) {
                // Records the old and new masks, for example 0x01 to 0x02 when going from in
                // progress to pinned, together with the caller.
                changeSet.add(new PropertyChange<Collection>(this, "pinState", oldPinState, _pinState, caller));
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        if (!changeSet.isEmpty()) {
            _changedSignal.dispatch(changeSet);
        }
    }

    /**
     * Returns the first SetPinInProgressOperation found among the current operations, whatever
     * silent flag it was created with. Only when none exists does it ask the factory for one with
     * the given flag; the new operation is not placed in the current operations map here.
     */
    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean silent) {
        synchronized (_operationLock) {
            final Map<String, Operation<?>> currentOperations = getCurrentOperations();

            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinInProgressOperation) {
                    return (SetPinInProgressOperation)operation;
                }
            }

            final SetPinInProgressOperation operation = _operationFactory.createSetCollectionPinInProgressOperation(this, silent);

            return operation;
        }
    }

    /**
     * Follows the same pattern as the method above: reuse a running SetPinnedOperation, or else
     * create one through the factory.
     */
    public SetPinnedOperation getOrCreateSetPinnedOperation() {
        synchronized (_operationLock) {
            final Map<String, Operation<?>> currentOperations = getCurrentOperations();

            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinnedOperation) {
                    return (SetPinnedOperation)operation;
                }
            }

            final SetPinnedOperation operation = _operationFactory.createSetCollectionPinnedOperation(this);

            return operation;
        }
    }
    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
        synchronized (_operationLock) {
            final Map<String, Operation<?>> currentOperations = getCurrentOperations();

            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof SetPinnedWithErrorOperation) {
                    return (SetPinnedWithErrorOperation)operation;
                }
            }

            final SetPinnedWithErrorOperation operation = _operationFactory.createSetCollectionPinnedWithErrorOperation(this);

            return operation;
        }
    }

    /**
     * Follows the same reuse-or-create pattern, so repeated requests for clearing pin flags share
     * one running operation.
     */
    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
        synchronized (_operationLock) {
            final Map<String, Operation<?>> currentOperations = getCurrentOperations();

            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof ClearPinFlagsOperation) {
                    return (ClearPinFlagsOperation)operation;
                }
            }

            final ClearPinFlagsOperation operation = _operationFactory.createClearPinFlagsOperation(this);

            return operation;
        }
    }

    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
        synchronized (_operationLock) {
            final Map<String, Operation<?>> currentOperations = getCurrentOperations();

            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof PinCollectionPagedChunksOperation) {
                    return (PinCollectionPagedChunksOperation)operation;
                }
            }

            final PinCollectionPagedChunksOperation operation = _operationFactory.createPinCollectionPagedChunksOperation(this);

            return operation;
        }
    }

    /**
     * Follows the same reuse-or-create pattern for unpinning; an unpin that is already running is
     * returned as is rather than started a second time.
     */
    public UnpinCollectionOperation getOrCreateUnpinOperation() {
        synchronized (_operationLock) {
            final Map<String, Operation<?>> currentOperations = getCurrentOperations();

            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof UnpinCollectionOperation) {
                    return (UnpinCollectionOperation) operation;
                }
            }

            final UnpinCollectionOperation operation = _operationFactory.createUnpinCollectionOperation(this);

            return operation;
        }
    }

    ////////////////////////////////////////
    //Existing Collection Methods
    ////////////////////////////////////////

    @Override
    public String getId() {
        // Returns the id loaded from FilteredCollectionData instead of forwarding it, which gives
        // this wrapper a cache identity apart from the wrapped collection; isSame expects the id
        // in the generateId form.
        return _id;
    }

    @Override
    public String getType() {
        // Must equal the class's simple name, because isSame builds the expected id with getType()
        // while generateId uses getSimpleName().
        return "FilteredCollection";
    }

    @Override
    public String getSelfHref() {
        // From here on, metadata is read live from the wrapped collection, so it reflects any
        // update applied to that collection.
        return _unfilteredCollection.getSelfHref();
    }

    @Override
    public String getEntityId() {
        return _unfilteredCollection.getEntityId();
    }

    @Override
    public String getLatestVersionHref() {
        return _unfilteredCollection.getLatestVersionHref();
    }

    @Override
    public String getName() {
        return _unfilteredCollection.getName();
    }

    @Override
    public String getVersion() {
        return _unfilteredCollection.getVersion();
    }

    @Override
    public Date getPublished() {
        return _unfilteredCollection.getPublished();
    }

    @Override
    public Date getCreated() {
        return _unfilteredCollection.getCreated();
    }

    @Override
    public Date getModified() {
        return _unfilteredCollection.getModified();
    }

    @Override
    public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken) {
        // The token is stored on the wrapped collection, so the wrapper and the wrapped collection
        // share a single token.
        _unfilteredCollection.setEdgeAuthToken(edgeAuthToken);
    }

    @Override
    public EdgeAuthToken getEdgeAuthToken() {
        return _unfilteredCollection.getEdgeAuthToken();
    }

    @Override
    public Boolean isShell() {
        return _unfilteredCollection.isShell();
    }

    @Override
    public boolean isSideloaded() {
        return _unfilteredCollection.isSideloaded();
    }

    @Override
    public UnversionedReference<Publication> getPublication() {
        return _unfilteredCollection.getPublication();
    }

    @Override
    public void persist() throws SQLException {
        // Search collections are never saved, neither the wrapper nor the wrapped collection.
        // Otherwise the wrapped collection is saved first, and compareAndSet then lets only one
        // caller save the filtered fields until a setter clears the flag again.
        if (!_unfilteredCollection.isSearch()) {
            _unfilteredCollection.persist();

            if (_persisted.compareAndSet(false, true)) {
                // Only save what the FilteredCollection owns.
                saveDataToPersistedFields();
                _filteredCollectionData.persist();
            }
        }
    }

    @Override
    public boolean isSimilar(EntityDescriptor descriptor) {
        // Similarity has no looser meaning here; it is the same id comparison that isSame makes.
        return isSame(descriptor);
    }

    @Override
    public boolean isSame(EntityDescriptor descriptor) {
        // Any descriptor that is not a CollectionDescriptor fails this cast with a
        // ClassCastException. A descriptor that is not filterable is compared against the NO_HASH
        // form of the id.
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor)descriptor;
        return getId().equals(getType() + "::::"
                + collectionDescriptor.selfHref + "::::"
                + (collectionDescriptor.isFilterable() ? collectionDescriptor.contentVisibilityResponse.hash : "NO_HASH"));
    }

    @Override
    public String getTitle() {
        return _unfilteredCollection.getTitle();
    }

    @Override
    public String getShortTitle() {
        return _unfilteredCollection.getShortTitle();
    }

    @Override
    public String getAbstract() {
        return _unfilteredCollection.getAbstract();
    }

    @Override
    public String getShortAbstract() {
        return _unfilteredCollection.getShortAbstract();
    }

    @Override
    public String getCategory() {
        return _unfilteredCollection.getCategory();
    }

    @Override
    public String getDepartment() {
        return _unfilteredCollection.getDepartment();
    }

    @Override
    public String getAuthor() {
        return _unfilteredCollection.getAuthor();
    }

    @Override
    public String getAuthorUrl() {
        return _unfilteredCollection.getAuthorUrl();
    }

    @Override
    public boolean isAd() {
        return _unfilteredCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref() {
        return _unfilteredCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl() {
        return _unfilteredCollection.getSocialSharingUrl();
    }

    @Override
    public List<String> getProductIds() {
        return _unfilteredCollection.getProductIds();
    }

    @Override
    public boolean isEntitled() {
        return _unfilteredCollection.isEntitled();
    }

    @Override
    public boolean isEntitled(boolean acceptExpiredEntitlement) {
        return _unfilteredCollection.isEntitled(acceptExpiredEntitlement);
    }

    @Override
    public boolean hasEntitlement() {
        return _unfilteredCollection.hasEntitlement();
    }

    @Override
    public RefreshEntitlementsOperation refreshEntitlements() {
        return _unfilteredCollection.refreshEntitlements();
    }

    @Override
    public RefreshOffersOperation refreshOffers() {
        return _unfilteredCollection.refreshOffers();
    }

    @Override
    public boolean isSearch() {
        return _unfilteredCollection.isSearch();
    }

    @Override
    public String getSearchKeyword() {
        return _unfilteredCollection.getSearchKeyword();
    }

    @Override
    public List<String> getKeywords() {
        return _unfilteredCollection.getKeywords();
    }

    @Override
    public EntityRefreshOperation refresh() {
        return _unfilteredCollection.refresh();
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey modificationKey, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
        // The wrapped collection applies the update. Unless suppression was asked for, the
        // resulting non-empty change list is then sent on this object's own signal, so listeners
        // of the filtered view hear about it as well.
        List<PropertyChange<Collection>> changeSet = _unfilteredCollection.updateWith(modificationKey, caller, descriptor, suppressChangeSignal);
        if (!changeSet.isEmpty() && !suppressChangeSignal) {
            _changedSignal.dispatch(changeSet);
        }
        return changeSet;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        return _unfilteredCollection.jsonToDescriptor(jsonStream);
    }

    @Override
    public void postConstruct() {
        // Does not forward: it creates this object's own change signal and puts the object into
        // the ModelObjectCache under FilteredCollection.class and its own id. A SQLException from
        // the cache is only logged, so set-up goes on without the cache entry.
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();

        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(FilteredCollection.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        createElementAddedSignal();
    }

    @Override
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk elementList, ISignalingPagedChunk.LoadMoreOption loadMoreOption) {
        return _unfilteredCollection.loadMoreElements(elementList, loadMoreOption);
    }

    @Override
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAt) {
        // Pass this FilteredCollection rather than the given collection.
        return _unfilteredCollection.loadAtAsync(this, loadAt);

    }

    @Override
    public void loadAtSync(LoadAtTarget loadAt) throws Throwable {
        // Loads through the filtered chunk list, building it first if needed, whereas loadAtAsync
        // goes through the wrapped collection.
        getChunks().loadAt(loadAt);
    }


    @Override
    public void setSideloadedCollectionElements(List<CollectionElement> elements) {
        _unfilteredCollection.setSideloadedCollectionElements(elements);
        // Once the wrapped collection holds the new elements, the filtered view is built again
        // over that collection's current chunks.
        _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks)_unfilteredCollection.getChunks(),
                _filteredCollectionData.getVisibilityMap(), _signalFactory);
    }

    @Override
    public IChunkList getChunks() {
        _readLock.lock();
        try {
            // Built on the first call from the wrapped collection's chunks, which must be a
            // CollectionChunks, and the visibility map, then reused.
            if (_filteredChunks == null) {
                _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks)_unfilteredCollection.getChunks(),
                        _filteredCollectionData.getVisibilityMap(), _signalFactory);
            }
            return _filteredChunks;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public OpenTo getOpenTo() {
        return _unfilteredCollection.getOpenTo();
    }

    @Override
    public boolean isPinnable() {
        return _unfilteredCollection.isPinnable();
    }

    @Override
    public boolean isHorizontalNavigationEnabled() {
        return _unfilteredCollection.isHorizontalNavigationEnabled();
    }

    @Override
    public ReadingPosition getReadingPosition() {
        return _unfilteredCollection.getReadingPosition();
    }

    @Override
    public String getFindElementHref() {
        return _unfilteredCollection.getFindElementHref();
    }

    @Override
    public DynamicSizedImageHref getDynamicBackgroundHref() {
        return _unfilteredCollection.getDynamicBackgroundHref();
    }

    @Override
    public String getBackgroundHref() {
        return _unfilteredCollection.getBackgroundHref();
    }

    @Override
    public Layout getLayout() {
        return _unfilteredCollection.getLayout();
    }

    @Override
    public boolean isDistilled(Context context) {
        return _unfilteredCollection.isDistilled(context);
    }

    @Override
    public HashMap<String, String> getRestrictedContentMetadataMap() {
        return _unfilteredCollection.getRestrictedContentMetadataMap();
    }

    @Override
    public int incrementViewCount() {
        // The count lives on the wrapped collection, so views through the wrapper and through the
        // wrapped collection add to the same number.
        return _unfilteredCollection.incrementViewCount();
    }

    @Override
    public boolean hasFilteredCollection(String hash) {
        // The question goes to the wrapped collection, because filtered variants are kept there
        // and not on a wrapper.
        return _unfilteredCollection.hasFilteredCollection(hash);
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(String hash) {
        // Filtering cannot be nested. Each of these three overloads logs an error and returns
        // null, so callers must check for null when the receiver may already be a
        // FilteredCollection.
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredCollectionData) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }




    ////////////////////////////////////////
    //Private methods
    ////////////////////////////////////////
    private void saveDataToPersistedFields() {
        // Mirrors loadDataFromPersistedFields, except that _id is only read from the record and
        // never written back.
        _filteredCollectionData.setLocalStorageId(_localStorageId);
        _filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
        _filteredCollectionData.setPinState(_pinState);
        _filteredCollectionData.setRoot(_root);
        _filteredCollectionData.setTempRoot(_tempRoot);
        _filteredCollectionData.setDownloadFlags(_downloadFlags);
    }

    private void loadDataFromPersistedFields() {
        // Called only from the constructor, before the object can be reached by other threads, so
        // these reads take no lock.
        _id = _filteredCollectionData.getCollectionId();
        _localStorageId = _filteredCollectionData.getLocalStorageId();
        _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
        _pinState = _filteredCollectionData.getPinState();
        _root = _filteredCollectionData.getRoot();
        _tempRoot = _filteredCollectionData.getTempRoot();
        _downloadFlags = _filteredCollectionData.getDownloadFlags();
    }
}
