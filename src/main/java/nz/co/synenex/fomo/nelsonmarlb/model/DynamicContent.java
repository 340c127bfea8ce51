/*
 * Models a downloadable content item stored through ORMLite. It tracks which download stages are
 * done as a bit set, where its files live on disk, its content link and trust flag, and an
 * in-memory parsed manifest. Getters take the inherited read lock and mutators the write lock.
 * Mutators that change stored columns clear _persisted so the item is known to need saving, and
 * key-guarded mutators reject a ModificationKey that validateKey refuses. updateWith and
 * setManifest collect PropertyChange records under the write lock and dispatch them on
 * _changedSignal only after unlocking. The named anchor lives in an atomic reference with its own
 * signal, which postConstruct creates once _signalFactory has been injected.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.AccessState;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestJsonParseOperation;
import nz.co.synenex.fomo.nelsonmarlb.signal.ChangeSignalMessage;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.PrimitiveUtils;

/**
 * A representation of dynamic content in our database.
 * It has additional properties that allow it to be loaded via HTTP, parsed, and be associated with a folder on disk.
 */

public class DynamicContent<T extends DynamicContent> extends ContentElement<T> implements Purgeable {
    /**
     * Written only when the new value differs, which keeps _persisted untouched on a repeat of the
     * same time.
     */
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    /**
     * Set by the injection adapter; postConstruct dereferences it, so injection must happen before
     * postConstruct.
     */
    @Inject
    SignalFactory _signalFactory;

    /**
     * Null until postConstruct runs, so getNamedAnchorChangedSignal returns null and
     * setNamedAnchor would fail before then.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

    /**
     * Stored as a serialized File; when null, the first getTempRoot call fills it in.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot; // Access through getTempRoot()

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root; // Access through getRoot()

    // Content URL.
    @DatabaseField(columnName = "contentHref")
    protected String _contentHref;

    // Manifest URL.
    @DatabaseField(columnName = "manifestHref")
    protected String _manifestHref;

    /**
     * OR of DownloadPart masks, starting at NOTHING (0); isDownloaded and setDownloaded read and
     * change it.
     */
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    // Indicates if this content is trusted.
    @DatabaseField(columnName = "isTrustedContent")
    protected boolean _isTrustedContent = false;

    /**
     * Carries no column annotation; setSharedResources replaces its contents but keeps this same
     * list object.
     */
    protected final List<DynamicContentSharedResource> _sharedResources = new ArrayList<DynamicContentSharedResource>();

    // Fields below are not stored in this table
    protected DynamicContentManifestDescriptor _manifest = null;

    /**
     * In memory only; setManifestJson sets it with no key check, no signal and no change to
     * _persisted.
     */
    private ManifestJsonDescriptor _manifestJson  =  null;

    /**
     * Pending anchor that getAndResetNamedAnchor hands out once and clears.
     */
    private final AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    /**
     * Each flag lets the lazy path building in getRoot or getTempRoot run at most once per
     * instance; later calls just return the stored field.
     */
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);

    /**
     * Turned true by setSharedResources once a list has been supplied.
     */
    protected final AtomicBoolean _haveLoadedSharedResources = new AtomicBoolean(false);

    /**
     * Guards only getOrCreateManifestJsonParseOperation, so its search and create steps cannot
     * interleave between callers.
     */
    private final Object _operationLock = new Object();

    /**
     * Random UUID assigned by the descriptor constructor and used as the folder name under the
     * cache and external files directories.
     */
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    /**
     * In this class only the constructor assigns it, and only for sideloaded content.
     */
    @DatabaseField(columnName = "accessState")
    protected AccessState _accessState;

    @DatabaseField(columnName = "adType")
    protected String _adType;

    @DatabaseField(columnName = "adCategory")
    protected String _adCategory;

    /**
     * Used by ORMLite and dependency injection.
     */
    /* package */ DynamicContent() {}

    /**
     * Builds a new record from a descriptor: a fresh storage id, the root, ad fields, trust flag
     * and content link are copied or derived. Sideloaded content is also marked as fully
     * downloaded and free.
     */
    public DynamicContent(DynamicContentDescriptor entityDescriptor) {
        super(entityDescriptor);

        _localStorageId = UUID.randomUUID().toString();
        if (isSideloaded()) {
            // ORs in every mask, so isDownloaded returns true for any listed part except NOTHING,
            // which needs the flags to be 0.
            for (DownloadPart part : DownloadPart.values()) {
                _downloadFlags |= part.mask;
            }
            _accessState = AccessState.FREE;
        }

        // May be null, in which case getRoot later builds a default under the external files
        // directory.
        _root = entityDescriptor.root;

        _adType = entityDescriptor.adType;
        _adCategory = entityDescriptor.adCategory;

        // Sideloaded content is always trusted; otherwise the descriptor's value is passed through
        // safeAssign.
        _isTrustedContent = isSideloaded() || PrimitiveUtils.safeAssign(entityDescriptor.isTrustedContent);

        if (entityDescriptor.links != null) {
            Map<String, LinkDescriptor> links = entityDescriptor.links;
            if (links.containsKey("contentUrl")) {
                // The "contentUrl" link is the only one read; without it _contentHref stays null.
                _contentHref = links.get("contentUrl").href;
            }
        }
    }

    /**
     * Base set-up runs first, then the named anchor signal is created from the injected factory.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        _namedAnchorChangedSignal = _signalFactory.createSignal();
    }

    /**
     * On the first call only, if no temp root was loaded, this builds cacheDir/localStorageId and
     * clears _persisted so the path gets saved. For example, with id "abc" the result is <external
     * cache>/abc. The internal cache is used when no external one is available.
     */
    public File getTempRoot() {
        File newTempRoot = null;
        _readLock.lock();
        try {
            synchronized (_haveLoadedTempRoot) {
                // getAndSet makes only the first caller do the work; synchronized on the flag
                // makes later callers wait for that work before returning.
                if (!_haveLoadedTempRoot.getAndSet(true)) {
                    if (_tempRoot == null) {
                        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                        if (cacheDir == null) {
                            // fall back to the internal cache when the external one is unavailable
                            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                            cacheDir = MainApplication.getAppContext().getCacheDir();
                        }

                        newTempRoot = new File(cacheDir, getLocalStorageId());
                        _tempRoot = newTempRoot;
                        _persisted.set(false);
                    }
                }
                return _tempRoot;
            }
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedRoot) {
                if (!_haveLoadedRoot.getAndSet(true)) {
                    if (_root == null) {
                        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
                        File newRoot = new File(externalFilesDir, getLocalStorageId());
                        _root = newRoot;
                        _persisted.set(false);
                    }
                }

                return _root;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Determines if the DynamicContent is ready for use by the UI (meaning it has completed the download of all required parts)
     *
     * @see #isDownloaded(nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent.DownloadPart...)
     *
     * @return true if the content is ready for use by the UI
     */
    public boolean isInstalled() {
        // Only the PRE_DOWNLOADED_ASSETS bit (8) is tested: flags 11 (1|2|8) give true, flags 7
        // (1|2|4) give false.
        boolean returnValue;
        _readLock.lock();
        try {
            returnValue = (_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) != 0;
            return returnValue;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Every listed part must be set for true. NOTHING returns true at once when the flags are 0
     * and is otherwise skipped. With flags 3 (1|2), MANIFEST_XML gives true, but MANIFEST_XML
     * together with PRE_DOWNLOADED_ASSETS gives false. An empty argument list throws, and the
     * finally block still releases the lock.
     */
    public boolean isDownloaded(DownloadPart... downloadParts) {
        _readLock.lock();
        try {
            if (downloadParts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            for (DownloadPart part : downloadParts) {
                switch (part) {
                    case NOTHING:
                        // A mask of 0 cannot be tested with AND, so NOTHING is checked by equality
                        // instead.
                        if (_downloadFlags == 0) {
                            return true;
                        }
                        break;
                    case DOWNLOAD_INITIATED:
                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & part.mask) == 0) {
                            return false;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Parts are applied in the given order. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS
     * replace the whole set, while the other parts are ORed in. If a purge bit is present, the set
     * is wiped first: flags 16 plus MANIFEST_XML becomes 0|2 = 2. Flags 3 plus PURGE_IN_PROGRESS
     * becomes 16. Because of the ordering, a replacing part listed later discards the bits set by
     * earlier parts.
     */
    public void setDownloaded(ModificationKey key, Object caller, DownloadPart... parts) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            // Snapshot kept so _persisted is cleared only when the bits actually change.
            int preUpdate = _downloadFlags;
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        _downloadFlags = part.mask;
                        break;
                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            // A purge was in progress; start again from nothing.
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= part.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }

            if (preUpdate != _downloadFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Fixed at construction; it names the default root and temp root folders.
     */
    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getContentHref() {
        _readLock.lock();
        try {
            return _contentHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getManifestHref() {
        _readLock.lock();
        try {
            return _manifestHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdType() {
        _readLock.lock();
        try{
            return _adType;
        }finally {
            _readLock.unlock();
        }
    }

    public String getAdCategory() {
        _readLock.lock();
        try{
            return _adCategory;
        }finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Accepts only a DynamicContentDescriptor. Under the write lock it applies the base update,
     * then this class's contentHref and trust changes, then any subclass calculated changes,
     * gathering everything into one list. A non-empty list clears _persisted and is dispatched
     * once after unlocking, unless suppressChangeSignal is true.
     */
    @Override
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor entityDescriptor, boolean suppressChangeSignal) {
        if (entityDescriptor instanceof DynamicContentDescriptor) {
            DynamicContentDescriptor dynamicContentDescriptor = (DynamicContentDescriptor) entityDescriptor;
            _writeLock.lock();
            List<PropertyChange<T>> changeList = null;
            try {
                // Passes true for suppressChangeSignal so the combined list is dispatched only
                // once, here.
                changeList = super.updateWith(key, caller, entityDescriptor, true);
                // Snapshot taken after the base update but before this class's own fields change;
                // getCalculatedChanges compares against it at the end.
                Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();

                if (dynamicContentDescriptor.links != null) {
                    Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
                    if (links.containsKey("contentUrl")) {
                        String newContentHref = links.get("contentUrl").href;
                        // Compared with equals, so the same URL in a new descriptor records no
                        // change.
                        if (!newContentHref.equals(_contentHref)) {
                            changeList.add(new PropertyChange<T>((T) this, "contentHref", _contentHref, newContentHref, caller));
                            _contentHref = newContentHref;
                        }
                    }
                }

                // A null flag in the descriptor leaves trust as it is, unlike in the constructor.
                if (dynamicContentDescriptor.isTrustedContent != null
                        && _isTrustedContent != dynamicContentDescriptor.isTrustedContent.booleanValue()) {
                    changeList.add(new PropertyChange<T>((T) this, "isTrustedContent", Boolean.valueOf(_isTrustedContent),
                            dynamicContentDescriptor.isTrustedContent, caller));
                    _isTrustedContent = PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
                }

                changeList.addAll(getCalculatedChanges(calculatedPropertyValues, caller));

                if (!changeList.isEmpty()) {
                    _persisted.set(false);
                }
                return changeList;
            } finally {
                _writeLock.unlock();

                // Listeners run only after the write lock is released. If super.updateWith threw,
                // changeList is still null and nothing is dispatched.
                if (changeList != null && !changeList.isEmpty() && !suppressChangeSignal) {
                    _changedSignal.dispatch(changeList);
                }
            }
        } else {
            throw new IllegalArgumentException("You must provide a DynamicContentDescriptor to update a DynamicContent");
        }
    }

    /**
     * Implement this method in a subclass to support that class's fields that need observation
     *
     * @return A queue of all properties that must be compared from values before the update to values after the update
     */
    protected Queue<Object> getCalculatedPropertyValues() {
        // The base class observes nothing extra, so it returns an empty queue, and
        // getCalculatedChanges below returns an empty list.
        return new LinkedList<Object>();
    }

    /**
     * Implement this method in a subclass to support that class's fields that need observation
     *
     * @param priorCalculatedValues The calculated values from before the update
     * @param caller                The caller the {@link Signal} should receive
     * @return A list of calculated changes that can be added to the change notification
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> priorCalculatedValues, Object caller) {
        return new ArrayList<PropertyChange<T>>();
    }

    /**
     * Needs the key. The manifest is compared by reference, and a change is dispatched after
     * unlocking. _persisted is not cleared because the manifest has no column.
     */
    public void setManifest(ModificationKey key, Object caller, DynamicContentManifestDescriptor manifest) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            if (manifest != _manifest) {
                changes.add(new PropertyChange<T>((T) this, "manifest", _manifest, manifest, caller));
                _manifest = manifest;
            }

            // todo mark these as needing persisting

        } finally {
            _writeLock.unlock();
        }

        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    public DynamicContentManifestDescriptor getManifest() {
        _readLock.lock();
        try {
            return _manifest;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True once setManifest has stored a non-null manifest; it becomes false again if null is set.
     */
    public boolean isParsed() {
        _readLock.lock();
        try {
            return _manifest != null;
        } finally {
            _readLock.unlock();
        }
    }

    public void setManifestJson(ManifestJsonDescriptor manifestJson) {
        _writeLock.lock();
        try {
            _manifestJson = manifestJson;
        } finally {
            _writeLock.unlock();
        }

    }

    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Needs the key. It clears and refills the existing list, then marks shared resources as
     * loaded; _persisted is not changed.
     */
    public void setSharedResources(ModificationKey key, List<DynamicContentSharedResource> sharedResources) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            _sharedResources.clear();
            _sharedResources.addAll(sharedResources);
            _haveLoadedSharedResources.set(true);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * The base class has no way to supply shared resources, so any subclass that needs them must
     * override this.
     */
    public List<DynamicContentSharedResource> getSharedResources() {
        throw new IllegalStateException("Method must be overridden by subclass.");
    }

    public boolean isTrusted() {
        _readLock.lock();
        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns null until postConstruct has run.
     */
    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
        return _namedAnchorChangedSignal;
    }

    public AccessState getAccessState() {
        _readLock.lock();
        try {
            return _accessState;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the named anchor and notifies listeners through {@link #getNamedAnchorChangedSignal()}.
     *
     * @param namedAnchor New value for named anchor.
     */
    public void setNamedAnchor(String namedAnchor) {
        // Getting old value and setting the new one
        String oldNamedAnchor = _namedAnchor.getAndSet(namedAnchor);
        // Dispatches on every call, even when the new value equals the old one, carrying the old
        // value returned by the atomic swap.
        _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldNamedAnchor, namedAnchor, this));
    }

    /**
     * Gets the named anchor. Also sets it to null.
     *
     * @return Named anchor that is waiting to be fetched.
     */
    public String getAndResetNamedAnchor() {
        // A second call returns null until setNamedAnchor stores a new value.
        return _namedAnchor.getAndSet(null);
    }

    /**
     * Returns the first ManifestJsonParseOperation found among the current operations; if there is
     * none, asks the operation factory for a new one.
     */
    public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation(CollectionElement collectionElement) {
        ManifestJsonParseOperation operation;
        synchronized (_operationLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> ops : operations.values()) {
                if (ops instanceof ManifestJsonParseOperation) {
                    return (ManifestJsonParseOperation) ops;
                }
            }

            operation = _operationFactory.createManifestJsonParseOperation(collectionElement, this);
        }

        return operation;
    }

    /**
     * Needs the key; _persisted is cleared only when the time actually changes.
     */
    @Override
    public void setLastAccessedTime(ModificationKey key, long lastAccessedTime) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            if (_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Masks are distinct powers of two, so several parts fit in one int. NOTHING is 0, which is
     * why it is handled by equality rather than by a bit test.
     */
    public static enum DownloadPart {
        NOTHING(0),
        DOWNLOAD_INITIATED(1),
        MANIFEST_XML(2),
        ARTICLE_AND_OVERLAYS_XML(4),
        PRE_DOWNLOADED_ASSETS(8),
        PURGE_IN_PROGRESS(16),
        SHARED_RESOURCE_OBJECTS(32);

        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }

}
