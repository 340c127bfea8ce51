/*
 * Persisted publication entity that mirrors a publication descriptor from the delivery service and
 * is stored through ORMLite. The descriptor constructor copies the title, flags and link hrefs and
 * picks a top-level content descriptor; postConstruct then caches the object and turns that
 * descriptor into a persisted collection element. updateWith later merges a newer descriptor under
 * the write lock and returns one PropertyChange per altered property. Getters read under the read
 * lock, and for a row loaded from the database the top-level element is fetched on first access.
 * The static _persistenceManager must be injected before the first getDao call, and _entityFactory
 * before postConstruct or updateWith builds an element.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.PublicationDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.PrimitiveUtils;

@DatabaseTable
public class Publication extends Entity<Publication> {
    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Stays null until the first getDao call and is then shared by every Publication.
     */
    static Dao<Publication, String> _dao = null;
    /**
     * Single lock object shared by all publications and handed to the base class through
     * getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Stored as a foreign key, so on a row loaded from the database this object holds only the id
     * until getTopLevelContent swaps in the full row.
     */
    @DatabaseField(columnName = "topLevelContent", foreign = true)
    private CollectionElement _topLevelContent;

    /**
     * Creates the DAO for the Publication table on first use and returns the same instance
     * afterwards.
     */
    public static Dao<Publication, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Publication.class, "Publication");
        }
        return _dao;
    }

    @DatabaseField(columnName = "getEntityHref")
    private String _getEntityHref = null;
    @DatabaseField(columnName = "searchHref")
    private String _searchHref = null;

    /**
     * Not persisted. It stays false after the no-argument constructor used for loading, so the
     * first getTopLevelContent call loads the element; the descriptor constructor sets it true
     * because the element is then built in memory.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
    /**
     * Not persisted. It holds the chosen top-level descriptor from the descriptor constructor
     * until postConstruct uses it, and isSimilar reads it later; it stays null on rows loaded from
     * the database.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;
    @DatabaseField(columnName = "title")
    private String _title;
    @DatabaseField(columnName = "isSocialSharingEnabled")
    private boolean _isSocialSharingEnabled;
    @DatabaseField(columnName = "logo")
    private String _logoHref;
    @DatabaseField(columnName = "pushEndpointHref")
    private String _pushEndpointHref;
    @DatabaseField(columnName = "getArticleProductIdsHref")
    private String _getArticleProductIdsHref;
    @DatabaseField(columnName = "isSearchEnabled")
    private boolean _isSearchEnabled;

    /**
     * ORMLite and the injection adapter create instances through this; fields keep their defaults
     * until they are loaded or injected.
     */
    Publication() {}

    /**
     * Only copies values; the collection element is built later in postConstruct. Hrefs whose link
     * key is absent stay null.
     */
    public Publication(PublicationDescriptor desc) {
        super(desc);
        _title = desc.title;
        _isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);
        _hasLoadedTopLevelContent.set(true);

        if (desc.links != null) {
            Map<String,LinkDescriptor> links = desc.links;
            if (links.containsKey("getEntity")) {
                _getEntityHref = links.get("getEntity").href;
            }
            if (links.containsKey("logo")) {
                _logoHref = desc.links.get("logo").href;
            }
            if (links.containsKey("search")) {
                _searchHref = desc.links.get("search").href;
            }
            if (links.containsKey("registerDeviceForPushNotifications")) {
                _pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
            }
            if (links.containsKey("getArticleProductIds")) {
                _getArticleProductIdsHref = links.get("getArticleProductIds").href;
            }
        }
        // Reads the flags and search link straight from desc, so it does not depend on _searchHref
        // having been set above.
        _isSearchEnabled = getIsSearchEnabledFromDesc(desc);
        _topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
        if (_topLevelContentDescriptor == null) {
            // Shell descriptors may lack top-level content, so an error is logged only for
            // non-shell ones.
            if (!desc.isShell) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
        } else {
            // Tags the descriptor with this publication's id, which super(desc) has already set,
            // before postConstruct turns it into an element.
            _topLevelContentDescriptor.publicationId = getId();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void postConstruct() {
        super.postConstruct();
        // Registers this instance in the DAO's object cache under its id through silentPut; a
        // failure is logged and setup carries on.
        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(Publication.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
        }
        // Only an instance built from a descriptor that had top-level content reaches this branch.
        if (_topLevelContentDescriptor != null) {
            Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) _topLevelContentDescriptor);
            _topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);
            // The collection is persisted before the element made from it; an SQLException is only
            // logged, and _topLevelContent stays set in memory.
            try {
                collection.persist();
                _topLevelContent.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    @Override public String getType() {
        return "Publication";
    }

    /**
     * Merges a newer PublicationDescriptor into this entity under the write lock, so readers never
     * see a half-updated publication. The base class update runs with its change signal
     * suppressed, and its change list is extended here. Each property is compared, and only a
     * differing value is written, adding a PropertyChange with the old and new values.
     */
    @Override
    public List<PropertyChange<Publication>> updateWith(final ModificationKey key, final Object caller, final EntityDescriptor desc,
            final boolean suppressChangeSignal) {
        // Any other descriptor type is rejected before the lock is taken.
        if (!(desc instanceof PublicationDescriptor)) {
            throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
        }
        PublicationDescriptor publicationDescriptor = (PublicationDescriptor) desc;
        List<PropertyChange<Publication>> changes;
        _writeLock.lock();
        try {
            changes = super.updateWith(key, caller, desc, true);
            // A null title in the descriptor means no change, so a stored title is never cleared
            // here.
            if (publicationDescriptor.title != null && !publicationDescriptor.title.equals(_title)) {
                changes.add(new PropertyChange<Publication>(this, "title", _title, publicationDescriptor.title, caller));
                _title = publicationDescriptor.title;
            }
            // The boxed flag is compared with the unboxed field; for example TRUE against false
            // records a change, and a null flag leaves the field unchanged.
            if ((publicationDescriptor.socialSharingEnabled != null)
                    && !publicationDescriptor.socialSharingEnabled.equals(_isSocialSharingEnabled)) {
                changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", _isSocialSharingEnabled,
                        publicationDescriptor.socialSharingEnabled, caller));
                _isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
            }
            if (publicationDescriptor.links != null) {
                Map<String,LinkDescriptor> links = publicationDescriptor.links;
                // The search, push and product-id links are examined only when the same map also
                // holds a getEntity link; a link missing from the map never clears a stored href.
                if (links.containsKey("getEntity")) {
                    String getEntityHref = publicationDescriptor.links.get("getEntity").href;
                    if (!getEntityHref.equals(_getEntityHref)) {
                        changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref,
                                getEntityHref, caller));
                        _getEntityHref = getEntityHref;
                    }
                    if (links.containsKey("search")) {
                        String searchHref = publicationDescriptor.links.get("search").href;
                        if (!searchHref.equals(_searchHref)) {
                            changes.add(new PropertyChange<Publication>(this, "searchHref", _searchHref,
                                    searchHref, caller));
                            _searchHref = searchHref;
                        }
                    }
                    if (links.containsKey("registerDeviceForPushNotifications")) {
                        String pushHref = publicationDescriptor.links.get("registerDeviceForPushNotifications").href;
                        if (!pushHref.equals(_pushEndpointHref)) {
                            changes.add(new PropertyChange<Publication>(this, "pushEndpointHref", _pushEndpointHref,
                                    pushHref, caller));
                            _pushEndpointHref = pushHref;
                        }
                    }
                    if (links.containsKey("getArticleProductIds")) {
                        String getArticleProductIdsHref = publicationDescriptor.links.get("getArticleProductIds").href;
                        if (!getArticleProductIdsHref.equals(_getArticleProductIdsHref)) {
                            changes.add(new PropertyChange<Publication>(this, "getArticleProductIdsHref", _getArticleProductIdsHref,
                                    getArticleProductIdsHref, caller));
                            _getArticleProductIdsHref = getArticleProductIdsHref;
                        }
                    }
                }
            }
            // Recomputed on every update, even with no links, because it also depends on the flags
            // and the preflight mode.
            boolean isSearchEnabled = getIsSearchEnabledFromDesc(publicationDescriptor);
            if (isSearchEnabled != _isSearchEnabled) {
                changes.add(new PropertyChange<Publication>(this, "isSearchEnabled", _isSearchEnabled, isSearchEnabled, caller));
                _isSearchEnabled = isSearchEnabled;
            }
            // Unlike the constructor, this logs a missing top-level descriptor even for shell
            // descriptors.
            ContentDescriptor cd = getTopLevelContentDescriptor(publicationDescriptor);
            if (cd == null) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
            // A new element is built when none exists or when the entity ids differ. For example,
            // a stored element for entity A and a descriptor naming B cause a replacement, while a
            // matching id keeps the old element. getTopLevelContent may load the stored element
            // from the database here.
            if (cd != null && (getTopLevelContent() == null
                    || !cd.entityId.equals(getTopLevelContent().getContentElement().getEntityId()))) {
                CollectionElement oldTopLevel = getTopLevelContent();
                Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) cd);
                // Only the reference changes; the old element is kept in the change record as the
                // old value.
                _topLevelContent = _entityFactory.createCollectionElement(null, collection,
                                                                          0, 0, null, null);
                try {
                    collection.persist();
                    _topLevelContent.persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
                }
                changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel,
                        _topLevelContent, caller));
            }
            // A null logo href means no change, so a removed logo link keeps the stored href.
            String newLogoHref = getLogoHrefFromDesc(publicationDescriptor);
            if (newLogoHref != null && !newLogoHref.equals(_logoHref)) {
                changes.add(new PropertyChange<Publication>(this, "logo", _logoHref, newLogoHref, caller));
                _logoHref = newLogoHref;
            }

            // Clears the _persisted flag whenever anything changed, including changes reported by
            // the base class.
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        return changes;
    }

    /**
     * True only when safeAssign gives true for searchEnabled and for the flag of the current mode
     * (preflight or production), and a search href exists. For example, in production with both
     * flags true but no search link, the result is false.
     */
    private boolean getIsSearchEnabledFromDesc(final PublicationDescriptor desc) {
        String searchHref = getSeachHrefFromDesc(desc);
        boolean isSearchEnabled;
        if (MainApplication.isPreflight()) {
            isSearchEnabled = PrimitiveUtils.safeAssign(desc.searchEnabled) && PrimitiveUtils.safeAssign(desc.searchPreflightEnabled)
                    && (searchHref != null);
        } else {
            isSearchEnabled = PrimitiveUtils.safeAssign(desc.searchEnabled) && PrimitiveUtils.safeAssign(desc.searchProductionEnabled)
                    && (searchHref != null);
        }
        return isSearchEnabled;
    }

    /**
     * Returns null when there are no links or no search entry.
     */
    private String getSeachHrefFromDesc(final PublicationDescriptor desc) {
        return (desc.links != null && desc.links.containsKey("search")) ? desc.links.get("search").href : null;
    }

    private String getPushEndpointHrefFromDesc(final PublicationDescriptor desc) {
        return (desc.links != null && desc.links.containsKey("registerDeviceForPushNotifications"))
                                     ? desc.links.get("registerDeviceForPushNotifications").href
                                     : null;
    }

    /**
     * Delegates to the injected parser, so _entityParser must already be set.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parsePublication(json);
    }

    /**
     * This getter and the ones below read their field under the base class's read lock, so they
     * wait while updateWith holds the write lock.
     */
    public String getGetEntityHref() {
        _readLock.lock();
        try {
            return _getEntityHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSearchEnabled() {
        _readLock.lock();
        try {
            return _isSearchEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSocialSharingEnabled() {
        _readLock.lock();
        try {
            return _isSocialSharingEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public CollectionElement getTopLevelContent() {
        // getAndSet flips the flag on the first call, so at most one database query is made per
        // instance; a failed query is logged and the id-only element is kept. The load runs before
        // the read lock is taken.
        if (!_hasLoadedTopLevelContent.getAndSet(true) && _topLevelContent != null) {
            try {
                _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
            }
        }
        _readLock.lock();
        try {
            return _topLevelContent;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLogoHref() {
        _readLock.lock();
        try {
            return _logoHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSearchHref() {
        _readLock.lock();
        try {
            return _searchHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPushEndpointHref() {
        _readLock.lock();
        try {
            return _pushEndpointHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getGetArticleProductIdsHref() {
        _readLock.lock();
        try {
            return _getArticleProductIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /** {@inheritDoc} */
    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSimilar(final EntityDescriptor desc) {
        // When the base class says the descriptor is not similar, the publication is still treated
        // as similar if the logo, top-level selfHref, search flag, search href and push href all
        // match. The stored top-level descriptor is null on rows loaded from the database, so that
        // part then matches only when the new descriptor also has no top-level content.
        boolean isSimilar;
        isSimilar = super.isSimilar(desc);
        if (!isSimilar) {
            PublicationDescriptor pubDesc = (PublicationDescriptor)desc;
            CollectionDescriptor pubTopLevelDesc = getTopLevelContentDescriptor(pubDesc);
            isSimilar = Objects.equal(this.getLogoHref(), this.getLogoHrefFromDesc(pubDesc))
                    && Objects.equal(_topLevelContentDescriptor == null
                                        ? null
                                        : _topLevelContentDescriptor.selfHref,
                                      pubTopLevelDesc == null ? null : pubTopLevelDesc.selfHref)
                    && Objects.equal(this.isSearchEnabled(), this.getIsSearchEnabledFromDesc(pubDesc))
                    && Objects.equal(this.getSearchHref(), this.getSeachHrefFromDesc(pubDesc))
                    && Objects.equal(this.getPushEndpointHref(), this.getPushEndpointHrefFromDesc(pubDesc));
        }
        return isSimilar;
    }

    /**
     * Picks the top-level collection in a fixed order: topLevelContent, then tablet content
     * (tablets only), then phone content, then the same three as browse-page links turned into
     * shell descriptors; it returns null if none is found. For example, on a phone with only
     * topLevelTabletContent and topLevelPhoneContentBrowsePage, the tablet entry is skipped and
     * the phone browse link is used. desc.topLevelContent must be non-null.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(final PublicationDescriptor desc) {
        return desc.topLevelContent.containsKey("topLevelContent") ? desc.topLevelContent.get("topLevelContent")
                : ((MainApplication.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent")) ? desc.topLevelContent.get("topLevelTabletContent")
                        : (desc.topLevelContent.containsKey("topLevelPhoneContent") ? desc.topLevelContent.get("topLevelPhoneContent")
                        : (desc.links.containsKey("topLevelContentBrowsePage") ? linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage"))
                        : ((MainApplication.isTablet() && desc.links.containsKey("topLevelTabletContentBrowsePage")) ? linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage"))
                                : (desc.links.containsKey("topLevelPhoneContentBrowsePage") ? linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage"))
                                        : null)))));
    }

    /**
     * Builds a CollectionDescriptor from a browse-page link. The link href becomes selfHref and
     * the target of both the self and latestVersion links, which share one LinkDescriptor.
     * entityId and name come from the link's otherData and must be strings when present.
     */
    private static CollectionDescriptor linkToCollectionDesc(final LinkDescriptor tlcLink) {
        CollectionDescriptor cDesc = new CollectionDescriptor();
        cDesc.selfHref = tlcLink.href;
        cDesc.entityId = (String) tlcLink.otherData.get("entityId");
        cDesc.name = (String) tlcLink.otherData.get("entityName");
        Map<String,LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor linkDesc = new LinkDescriptor();
        linkDesc.name = "self";
        linkDesc.href = tlcLink.href;
        links.put("self", linkDesc);
        links.put("latestVersion", linkDesc);
        cDesc.links = links;
        // Marked as a shell because only the link's href, id and name are known.
        cDesc.isShell = true;
        return cDesc;
    }

    /**
     * Returns null when there are no links or no logo entry; updateWith treats null as no change.
     */
    private String getLogoHrefFromDesc(final PublicationDescriptor desc) {
        String href = null;
        if ((desc.links != null) && desc.links.containsKey("logo")) {
            LinkDescriptor logoLink = desc.links.get("logo");
            href = logoLink.href;
        }
        return href;
    }
}
