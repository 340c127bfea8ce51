/*
 * An ORMLite entity that extends DynamicContent for banners. It is built from a
 * DynamicBannerDescriptor, always marked free, and takes its manifest href from the descriptor's
 * "folio" link. postConstruct puts the instance into the DAO's object cache without notifying
 * anyone. updateWith runs the superclass update with events suppressed, then adds manifest-link
 * and calculated-property changes under the write lock, and dispatches one combined list after
 * unlocking. Shared resources are queried from the join table on the first getSharedResources call
 * and then served from memory.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.AccessState;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicBannerSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicBannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

/**
 * Dynamic banner content, persisted through ORMLite.
 *
 * @see DynamicContent
 */
@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner> {

    /**
     * Shared by all banners and created on the first getDao call. This requires the static
     * _persistenceManager to have been injected first.
     */
    static Dao<DynamicBanner, String> _dao = null;
    /**
     * Returned by getDatabaseLock, so all banner instances serialize database work on this one
     * object.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<DynamicBanner, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(DynamicBanner.class, "DynamicBanner");
        }

        return _dao;
    }

    @Inject static PersistenceManager _persistenceManager;
    /**
     * Instance-injected, unlike the static persistence manager. It is only used by
     * jsonToDescriptor.
     */
    @Inject EntityDeliveryServiceParser _entityParser;


    /**
     * No-arg constructor for ORMLite and dependency injection.
     */
    DynamicBanner() {
    }

    /**
     * Creates a banner from a descriptor. Banners are always free.
     *
     * @param folio the descriptor to build from
     */
    public DynamicBanner(DynamicBannerDescriptor folio) {
        super(folio);

        // Set to FREE whatever the descriptor says.
        _accessState = AccessState.FREE;

        if (folio.links != null) {
            Map<String, LinkDescriptor> links = folio.links;

            // Only the "folio" link is consulted. Without it, _manifestHref keeps whatever value
            // the superclass constructor left.
            if (links.containsKey("folio")) {
                _manifestHref = links.get("folio").href;
            }
        }
    }

    /**
     * Registers this instance in the {@link ModelObjectCache} without notification.
     */
    @Override public void postConstruct() {
        super.postConstruct();

        try {
            // The cast requires the DAO's object cache to be a ModelObjectCache. If getDao fails
            // with an SQLException, it is only logged, and the instance is simply not cached.
            ModelObjectCache cache = (ModelObjectCache) getInternalDao().getObjectCache();
            cache.silentPut(DynamicBanner.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a DynamicContent to the ModelObjectCache");
        }
    }

    @Override public String getType() {
        return "DynamicBanner";
    }

    @Override public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        return _entityParser.parseDynamicBanner(jsonStream);
    }

    @Override public List<PropertyChange<DynamicBanner>> updateWith(ModificationKey key, Object src, EntityDescriptor descriptor, boolean suppressEvents) {
        // A null descriptor also fails this instanceof check, so it is rejected with
        // IllegalArgumentException as well.
        if (! (descriptor instanceof DynamicBannerDescriptor)) {
            throw new IllegalArgumentException("You must provide a DynamicBannerDescriptor to update a DynamicBanner");
        }

        DynamicBannerDescriptor descr = (DynamicBannerDescriptor) descriptor; // for getting the links

        _writeLock.lock();
        // We take our superclass instance then add changes for the Manifest link
        // and any calculated properties.
        List<PropertyChange<DynamicBanner>> changes = null;
        try {
            // Passing true stops the superclass from dispatching its own partial list. The
            // combined list is dispatched once in the finally block.
            changes = super.updateWith(key, src, descriptor, true);
            // Snapshot the calculated property values before the manifest link changes.
            Queue<Object> calculatedProperties = getCalculatedPropertyValues();

            // Pick up a changed manifest link.
            if (descr.links != null) {
                Map<String, LinkDescriptor> links = descr.links;

                if (links.containsKey("folio")) {
                    String newManifestHref = links.get("folio").href;

                    // If the stored href is null, any non-null new href counts as a change. For
                    // example, null to "x" adds a manifestHref change from null to "x".
                    if (! newManifestHref.equals(_manifestHref)) {
                        changes.add(new PropertyChange<>(this, "manifestHref", _manifestHref, newManifestHref, src));
                        _manifestHref = newManifestHref;
                    }
                }
            }

            // Compares the snapshot taken before the manifest update with the current values.
            // Calculated properties that depend on the new href therefore appear in the same
            // change list.
            changes.addAll(getCalculatedChanges(calculatedProperties, src));

            if (!changes.isEmpty()) {
                // Marks the entity unsaved only when something actually changed, so a no-op update
                // does not trigger a write.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();

            // Dispatching after the unlock means listeners run without holding the write lock. If
            // the superclass update throws, changes stays null and nothing is sent.
            if (changes != null && !changes.isEmpty() && !suppressEvents) {
                _changedSignal.dispatch(changes);
            }
        }

        // The list is returned even when events are suppressed, so callers can dispatch it
        // themselves.
        return changes;
    }

    @Override public String toString() {
        return "[DynamicBanner " + getId() + " -- " + hashCode() + "]";
    }

    @Override protected Dao<DynamicBanner, String> getInternalDao() throws SQLException { return getDao(); }

    @Override protected Object getDatabaseLock() { return DATABASE_LOCK; }

    /**
     * @return the shared resources of this {@link DynamicBanner}, loaded from the database
     *         on the first call.
     */
    @Override public List<DynamicContentSharedResource> getSharedResources() {
        synchronized (_haveLoadedSharedResources) {
            // getAndSet lets only the first caller run the query. Because the flag is set before
            // querying, a failed query is logged and not retried, which leaves the list empty.
            if (! _haveLoadedSharedResources.getAndSet(true)) {
                try {
                    synchronized (DynamicBannerSharedResource.DATABASE_LOCK) {
                        // Loads the join rows whose dynamicContent column refers to this banner,
                        // while holding the join table's own database lock.
                        _sharedResources.addAll(DynamicBannerSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load DynamicBannerSharedResource from Database");
                }
            }
        }

        _readLock.lock();
        try {
            // Returns the field itself, not a copy.
            return _sharedResources;
        } finally {
            _readLock.unlock();
        }
    }
}
