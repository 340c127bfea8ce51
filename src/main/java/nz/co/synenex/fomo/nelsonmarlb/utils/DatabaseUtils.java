package nz.co.synenex.fomo.nelsonmarlb.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;

/**
 * Database queries that span entity versions or tables, and persisting lists of model objects.
 * Every query holds the table's DATABASE_LOCK; a failed query is logged and gives null or an
 * empty list.
 */
@Singleton
public class DatabaseUtils {

    /**
     * The word "FilteredCollection" followed by the separator. Ids that start with it belong to
     * filtered collections, not to Collection's table.
     */
    private static final String FILTERED_COLLECTION_ID_PREFIX = "FilteredCollection" + Entity.ID_SEPARATOR;

    /**
     * Lazy, because EntityFactory depends on classes that depend on this one.
     */
    private final Lazy<EntityFactory> _entityFactory;

    @Inject
    public DatabaseUtils(Lazy<EntityFactory> entityFactory) {
        _entityFactory = entityFactory;
    }

    //  region single entities.......................................................................

    /**
     * A collection by id; a filtered collection id gives that filtered collection.
     */
    public Collection getCollection(String collectionId) {
        try {
            // collectionId must not be null: startsWith would throw a NullPointerException, and
            // only SQLException is caught. Filtered collection ids are looked up through
            // Entity.queryForId under that type name.
            if (collectionId.startsWith(FILTERED_COLLECTION_ID_PREFIX)) {
                return (Collection) Entity.queryForId(collectionId, "FilteredCollection");
            }
            synchronized (Collection.DATABASE_LOCK) {
                return Collection.getDao().queryForId(collectionId);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load collection %s", collectionId);
            return null;
        }
    }

    /**
     * Null when the query fails.
     */
    public FilteredCollection getFilteredCollection(String filteredCollectionId) {
        try {
            return (FilteredCollection) Entity.queryForId(filteredCollectionId, "FilteredCollection");
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load filtered collection %s", filteredCollectionId);
            return null;
        }
    }

    /**
     * The most recently published stored version of the publication's article with this name.
     */
    public Article getLatestArticleByName(String name) {
        synchronized (Article.DATABASE_LOCK) {
            // The name becomes an entity id through the factory; the first call here also builds
            // the lazy factory.
            return getLatestVersion(getDao(Article.class), _entityFactory.get().generateEntityId(EntityType.ARTICLE, name));
        }
    }

    /**
     * The most recently published stored version of the publication's collection with this name.
     */
    public Collection getLatestCollectionByName(String name) {
        synchronized (Collection.DATABASE_LOCK) {
            return getLatestVersion(getDao(Collection.class), _entityFactory.get().generateEntityId(EntityType.VIEW, name));
        }
    }

    /**
     * Sorted by published, newest first, so the first row is the latest version. Null when the dao
     * could not be made, the id is null, no row matches or the query fails. SelectArg binds the id
     * as an argument, so quotes or % in it are not read as SQL.
     */
    private <T extends Entity> T getLatestVersion(Dao<T, String> dao, String entityId) {
        if (dao == null || entityId == null) {
            return null;
        }
        try {
            return dao.queryBuilder().orderBy("published", false)
                    .where().eq("entityId", new SelectArg(entityId))
                    .queryForFirst();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query the latest version of %s", entityId);
            return null;
        }
    }

    //  endregion

    //  region other versions........................................................................

    /**
     * The stored versions of the same article or banner, other than the given one.
     */
    @SuppressWarnings("unchecked")
    public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent) {
        final List<DynamicContent> result = new ArrayList<DynamicContent>();
        if (dynamicContent instanceof Article) {
            synchronized (Article.DATABASE_LOCK) {
                // Only Article and DynamicBanner are queried; any other DynamicContent gives an
                // empty list. Rows are copied into a new list that the caller owns.
                result.addAll(queryOtherVersions(getDao(Article.class), dynamicContent.getEntityId(), dynamicContent.getId()));
            }
        } else if (dynamicContent instanceof DynamicBanner) {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                result.addAll(queryOtherVersions(getDao(DynamicBanner.class), dynamicContent.getEntityId(), dynamicContent.getId()));
            }
        }
        return result;
    }

    public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource) {
        synchronized (SharedResource.DATABASE_LOCK) {
            return queryOtherVersions(getDao(SharedResource.class), sharedResource.getEntityId(), sharedResource.getId());
        }
    }

    /**
     * Every filtered collection stored for any version of the collection with this entity id,
     * except the one with the given id. The list may be changed by the caller.
     */
    public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String filteredCollectionId) {
        final List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        final List<Collection> collections;
        synchronized (Collection.DATABASE_LOCK) {
            // With a null excludedId, every version is returned, current one included. The given
            // filtered collection is left out further down, by its own id.
            collections = queryOtherVersions(getDao(Collection.class), entityId, null);
        }

        for (Collection collection : collections) {
            // A filtered collection id is the collection's href and the visibility hash:
            // "FilteredCollection::::<href>::::<hash>".
            final String selfHref = collection.getId().substring(collection.getId().indexOf(Entity.ID_SEPARATOR) + Entity.ID_SEPARATOR.length());
            // The trailing separator keeps the href "/a/b" from also matching "/a/bc".
            final String idPrefix = FILTERED_COLLECTION_ID_PREFIX + selfHref + Entity.ID_SEPARATOR;
            // Stays empty when the query fails, so that collection adds nothing and the rest still
            // go.
            List<FilteredCollectionData> dataList = Collections.emptyList();
            try {
                synchronized (FilteredCollectionData.DATABASE_LOCK) {
                    // Collection's lock was released above, so the two locks are never held
                    // together here.
                    dataList = FilteredCollectionData.getDao().queryBuilder()
                            .where().like("collectionId", new SelectArg(idPrefix + "%"))
                            .query();
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query the filtered collections of %s", collection.getId());
            }
            for (FilteredCollectionData data : dataList) {
                // LIKE also lets "_" in the href match any character, so the prefix is checked again.
                if (data.getCollectionId().startsWith(idPrefix) && !data.getCollectionId().equals(filteredCollectionId)) {
                    result.add(collection.getOrCreateFilteredCollection(data));
                }
            }
        }
        return result;
    }

    /**
     * Rows with the entity id and another id (any id when excludedId is null).
     */
    private <T extends Entity> List<T> queryOtherVersions(Dao<T, String> dao, String entityId, String excludedId) {
        // Never null; a missing dao or id, or a failed query, gives an empty list.
        if (dao == null || entityId == null) {
            return new ArrayList<T>();
        }
        try {
            if (excludedId == null) {
                return dao.queryBuilder().where().eq("entityId", new SelectArg(entityId)).query();
            }
            return dao.queryBuilder().where().eq("entityId", new SelectArg(entityId))
                    .and().ne("id", new SelectArg(excludedId))
                    .query();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query the other versions of %s", entityId);
            return new ArrayList<T>();
        }
    }

    //  endregion

    //  region references...........................................................................

    /**
     * The references whose current version is a filtered collection with a visibility hash, that
     * is, collections with restricted content.
     */
    @SuppressWarnings("rawtypes")
    public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
        // Keeps ids that start with the filtered prefix and don't end in the separator plus
        // "NO_HASH". These are filtered collections that have a real visibility hash.
        try {
            synchronized (UnversionedReference.DATABASE_LOCK) {
                return UnversionedReference.getDao().queryBuilder()
                        .where().like("currentVersion", new SelectArg(FILTERED_COLLECTION_ID_PREFIX + "%"))
                        .and().not().like("currentVersion", new SelectArg("%" + Entity.ID_SEPARATOR + "NO_HASH"))
                        .query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query the filtered collection references");
            return new ArrayList<UnversionedReference>();
        }
    }

    //  endregion

    //  region persisting............................................................................

    /**
     * Each element is persisted on its own; one that fails is logged and the rest still go.
     */
    public void persistCollectionElementsInBatch(List<CollectionElement> elements) {
        // There is no transaction: a failure leaves the elements before it persisted. An empty
        // list does nothing, and a null list throws.
        for (CollectionElement element : elements) {
            try {
                element.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist collection element %s", element);
            }
        }
    }

    /**
     * Same rules as persisting: each element is deleted on its own, and a failed delete leaves the
     * others deleted.
     */
    public void unPersistCollectionElementsInBatch(List<CollectionElement> elements) {
        for (CollectionElement element : elements) {
            try {
                element.unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete collection element %s", element);
            }
        }
    }

    public void persistContentElementsInBatch(List<? extends ContentElement> elements) {
        for (ContentElement element : elements) {
            try {
                element.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content element %s", element);
            }
        }
    }

    //  endregion

    @SuppressWarnings("unchecked")
    private <T extends Entity> Dao<T, String> getDao(Class<T> entityClass) {
        // Only these four types have a dao here. Any other class, or a dao that can't be made,
        // gives null, and the callers treat null as no rows. The cast goes through a wildcard
        // because each static getDao is typed to its own class, not to T.
        try {
            if (entityClass == Article.class) {
                return (Dao<T, String>) (Dao<?, String>) Article.getDao();
            } else if (entityClass == DynamicBanner.class) {
                return (Dao<T, String>) (Dao<?, String>) DynamicBanner.getDao();
            } else if (entityClass == SharedResource.class) {
                return (Dao<T, String>) (Dao<?, String>) SharedResource.getDao();
            } else if (entityClass == Collection.class) {
                return (Dao<T, String>) (Dao<?, String>) Collection.getDao();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to create the dao for %s", entityClass.getSimpleName());
        }
        return null;
    }
}
