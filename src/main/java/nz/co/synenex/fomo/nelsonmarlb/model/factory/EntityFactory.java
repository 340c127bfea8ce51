/*
 * Looks up persisted model objects by id and creates fresh ones when the lookup misses, so callers
 * get one entry point for publications, articles, banners, collections, layouts, card templates,
 * shared resources and the join records between them. Most lookups build their key as the class
 * name, four colons and the descriptor's selfHref, and query that class's DAO while holding first
 * a per-kind factory lock and then the class's DATABASE_LOCK. Every object created here, except a
 * few plain value types, is passed through the application object graph for injection before
 * postConstruct runs. Shell descriptors are built from a bare entity name through the settings
 * segment and the HTTP helper, and generateEntityId and generateVersionedHref convert between the
 * urn id form and a versioned href.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.factory;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionChunks;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.PagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicBannerSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.BannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CardTemplateDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicBannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ElementsDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LayoutDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.PublicationDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.SharedResourceDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionShellInPlaceUpdateOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.EntityUpdateCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

/**
 * One shared instance per object graph, so the per-kind locks below serialize lookup-then-create
 * for the whole app; a second instance would have its own locks and could create duplicates.
 */
@Singleton
public class EntityFactory {

    /**
     * Used to inject every newly built model object; all four fields are set by the generated
     * inject adapter after construction, so they are null inside the constructor.
     */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * Supplies the in-place update operation run by getOrCreateCollection.
     */
    @Inject
    OperationFactory _operationFactory;

    /**
     * Source of the device segment name and the project id used when building hrefs and ids.
     */
    @Inject
    SettingsService _settingsService;

    /**
     * Builds entity hrefs and expands the id and href templates used below.
     */
    @Inject
    HttpUtils _httpUtils;

    /**
     * Empty on purpose: the dependencies arrive by field injection after this returns.
     */
    @Inject
    public EntityFactory() {
    }

    /**
     * Each lock guards the lookup-then-create sequence for one kind and is always taken before
     * that kind's DATABASE_LOCK; keeping that order in new code avoids lock-order deadlocks.
     */
    private final Object _articleLock = new Object();
    private final Object _bannerLock = new Object();
    private final Object _dynamicBannerLock = new Object();
    private final Object _cardLock = new Object();
    private final Object _layoutCardTemplateLock = new Object();
    private final Object _collectionLock = new Object();
    private final Object _filteredCollectionDataLock = new Object();
    private final Object _filteredCollectionLock = new Object();
    private final Object _collectionElementLock = new Object();
    private final Object _layoutLock = new Object();
    private final Object _publicationLock = new Object();
    private final Object _preflightMasterAccountsLock = new Object();
    private final Object _sharedResourceLock = new Object();
    private final Object _articleSharedResourceLock = new Object();

    /*
     * Entity
     */
    public Entity<?> getOrCreateEntity(final EntityDescriptor desc) {
        // The first matching descriptor type wins; a CollectionDescriptor yields the filtered view
        // rather than the raw Collection, and a null or unmatched descriptor yields null.
        return desc instanceof PublicationDescriptor ?
                getOrCreatePublication((PublicationDescriptor) desc) :
                desc instanceof ArticleDescriptor ?
                        getOrCreateArticle((ArticleDescriptor) desc) :
                        desc instanceof BannerDescriptor ?
                                getOrCreateBanner((BannerDescriptor) desc) :
                                desc instanceof DynamicBannerDescriptor ?
                                        getOrCreateDynamicBanner((DynamicBannerDescriptor) desc) :
                                        desc instanceof CollectionDescriptor ?
                                                getOrCreateFilteredCollection((CollectionDescriptor) desc) :
                                                desc instanceof LayoutDescriptor ?
                                                        getOrCreateLayout((LayoutDescriptor) desc) :
                                                        desc instanceof CardTemplateDescriptor ?
                                                                getOrCreateCardTemplate((CardTemplateDescriptor) desc) :
                                                                null;
    }

    /**
     * Checks existence only, without loading the row; descriptor kinds not listed here, and any
     * SQL failure, give false.
     */
    public boolean hasEntity(final EntityDescriptor desc) {
        boolean retVal = false;
        try {
            if (desc instanceof PublicationDescriptor) {
                synchronized (Publication.DATABASE_LOCK) {
                    // The id tested is "Publication::::" followed by selfHref, the same key
                    // getOrCreatePublication queries, so a true here means that call will find the
                    // row.
                    retVal = Publication.getDao().idExists("Publication::::" + desc.selfHref);
                }
            } else if (desc instanceof ArticleDescriptor) {
                synchronized (Article.DATABASE_LOCK) {
                    retVal = Article.getDao().idExists("Article::::" + desc.selfHref);
                }
            } else if (desc instanceof CollectionDescriptor) {
                synchronized (Collection.DATABASE_LOCK) {
                    retVal = Collection.getDao().idExists("Collection::::" + desc.selfHref);
                }
            } else if (desc instanceof LayoutDescriptor) {
                synchronized (Layout.DATABASE_LOCK) {
                    retVal = Layout.getDao().idExists("Layout::::" + desc.selfHref);
                }
            } else if (desc instanceof CardTemplateDescriptor) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    retVal = CardTemplate.getDao().idExists("CardTemplate::::" + desc.selfHref);
                }
            } else if (desc instanceof BannerDescriptor) {
                synchronized (Banner.DATABASE_LOCK) {
                    retVal = Banner.getDao().idExists("Banner::::" + desc.selfHref);
                }
            } else if (desc instanceof DynamicBannerDescriptor) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    retVal = DynamicBanner.getDao().idExists("DynamicBanner::::" + desc.selfHref);
                }
            }
        } catch (final SQLException e) {
            // The error is logged and retVal stays false, so callers cannot tell a failure from a
            // missing row.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Entity for the database");
        }

        return retVal;
    }

    /**
     * Asks the stored unfiltered Collection whether it already holds a filtered view for this
     * descriptor's visibility hash.
     */
    public boolean hasFilteredCollection(CollectionDescriptor desc) {
        boolean retVal = false;
        try {
            synchronized (Collection.DATABASE_LOCK) {
                final Collection unfilteredCollection = Collection.getDao().queryForId(
                        "Collection::::" + desc.selfHref);
                if (unfilteredCollection != null) {
                    // A non-filterable descriptor passes null as the hash, which selects the
                    // unfiltered variant; no stored Collection means false.
                    retVal = unfilteredCollection.hasFilteredCollection(
                            desc.isFilterable() ? desc.contentVisibilityResponse.hash : null);
                }
            }
        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Collection for the database");
        }
        return retVal;
    }

    /*
     * Publication
     */
    public Publication createPublication(final String projectId, final String selfHref) {
        // Builds a shell descriptor by hand so the Publication can be created without a server
        // response.
        final PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
        // The self link is stored both in the links map under "self" and in selfHref so either
        // form of lookup sees the same href.
        shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();

        final LinkDescriptor ld = new LinkDescriptor();
        ld.name = "self";
        ld.href = selfHref;
        shellPublicationDescriptor.links.put(ld.name, ld);

        shellPublicationDescriptor.isShell = true;
        shellPublicationDescriptor.name = projectId;
        // For projectId "p1" this gives entityId "urn:p1"; the publication id and name are the
        // bare project id.
        shellPublicationDescriptor.entityId = "urn:" + projectId;
        shellPublicationDescriptor.publicationId = projectId;
        shellPublicationDescriptor.selfHref = selfHref;

        // Goes straight to creation, without a database lookup, so calling this twice yields two
        // separate objects.
        return createPublication(shellPublicationDescriptor);
    }

    /**
     * A SQLException on lookup is swallowed and treated as "not found", so a new Publication is
     * built. The lookup and the create both run under _publicationLock.
     */
    public Publication getOrCreatePublication(final PublicationDescriptor desc) {
        Publication publication = null;
        // Holding _publicationLock across the lookup and the create stops two threads from both
        // missing and both creating.
        synchronized (_publicationLock) {
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    publication = Publication.getDao()
                            .queryForId("Publication::::" + desc.selfHref);
                } catch (final SQLException e) {
                }
            }
            if (publication == null) {
                publication = createPublication(desc);
            }
        }

        return publication;
    }

    /**
     * Re-entering _publicationLock is allowed because Java monitors are reentrant, so callers
     * already holding it do not block.
     */
    private Publication createPublication(final PublicationDescriptor publicationDescriptor) {
        synchronized (_publicationLock) {
            final Publication newPublication = new Publication(publicationDescriptor);
            // Injection must come before postConstruct, which relies on the injected fields.
            _applicationGraph.inject(newPublication);
            newPublication.postConstruct();
            return newPublication;
        }
    }

    /*
     * Creates a shell Article for the given entity name
     */
    private Article createArticle(final String entityName) {
        // Builds a shell descriptor from only the entity name, so the Article has a self href and
        // id but no loaded content.
        synchronized (_articleLock) {
            final ArticleDescriptor descriptor = new ArticleDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName,
                    _settingsService.getSegmentName());
            // A null entityName gives a null entityId, since generateEntityId returns null when
            // the name is null.
            descriptor.entityId = generateEntityId(EntityType.ARTICLE, entityName);
            descriptor.name = entityName;

            return createArticle(descriptor);
        }
    }

    /**
     * The href is rebuilt from the name and the current segment, so a name saved under a different
     * segment name maps to a different key and misses.
     */
    public Article getOrCreateArticle(final String entityName) {
        Article article = null;
        synchronized (_articleLock) {
            // With a null name the lookup is skipped and a shell Article is always created.
            if (entityName != null) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        final String selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName,
                                _settingsService.getSegmentName());
                        article = Article.getDao().queryForId("Article::::" + selfHref);
                    } catch (final SQLException e) {
                        // A SQL failure counts as not found and falls through to creation.
                        article = null;
                    }
                }
            }

            if (article == null) {
                article = createArticle(entityName);
            }
        }

        return article;
    }

    /*
     * Article
     */
    private Article createArticle(final ArticleDescriptor articleDescriptor) {
        // Shared by both getOrCreateArticle paths; the constructor copies what it needs from the
        // descriptor before injection.
        final Article newArticle = new Article(articleDescriptor);
        _applicationGraph.inject(newArticle);
        newArticle.postConstruct();
        return newArticle;
    }

    public Article getOrCreateArticle(final ArticleDescriptor articleDescriptor) {
        Article article = null;
        synchronized (_articleLock) {
            // Sideloaded descriptors skip the database and always get a new Article, so a stored
            // copy is never reused for them.
            if (!articleDescriptor.isSideloaded) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        article = Article.getDao()
                                .queryForId("Article::::" + articleDescriptor.selfHref);
                    } catch (final SQLException e) {
                        article = null;
                    }
                }
            }

            if (article == null) {
                article = createArticle(articleDescriptor);
            }
        }

        return article;
    }

    /*
     * Collection and FilteredCollection
     */
    private Collection createCollection(final CollectionDescriptor collectionDescriptor) {
        // Creates only the unfiltered Collection; its filtered views come later from
        // getOrCreateFilteredCollection on the result.
        final Collection newCollection = new Collection(collectionDescriptor);
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * Wraps an existing unfiltered Collection with filter data; it does not look up or create the
     * Collection itself.
     */
    public FilteredCollection createFilteredCollection(final Collection unfilteredCollection,
                                                       final FilteredCollectionData data) {
        final FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, data);
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * Besides get-or-create, this brings a stored shell up to a newer shell descriptor's version
     * before returning it.
     */
    public Collection getOrCreateCollection(final CollectionDescriptor collectionDescriptor) {
        synchronized (_collectionLock) {
            Collection collection = null;
            // Sideloaded descriptors always produce a new Collection, as for articles.
            if (!collectionDescriptor.isSideloaded) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        collection = Collection.getDao()
                                .queryForId("Collection::::" + collectionDescriptor.selfHref);
                    } catch (final SQLException e) {
                        collection = null;
                    }
                }
            }

            if (collection != null) {
                // Read once so both instanceof checks test the same operation.
                final Operation<?> currentStateChangingOperation = collection.getCurrentStateChangingOperation();
                // The in-place update runs only when both the stored collection and the descriptor
                // are shells, their versions differ (Objects.equals treats two nulls as equal),
                // and no refresh or update-check operation is already changing this collection's
                // state.
                if (collection.isShell() &&
                        collectionDescriptor.isShell &&
                        !Objects.equals(collectionDescriptor.version, collection.getVersion()) &&
                        !(currentStateChangingOperation instanceof EntityRefreshOperation) &&
                        !(currentStateChangingOperation instanceof EntityUpdateCheckOperation)) {

                    // The operation is started and awaited while _collectionLock is still held, so
                    // every other collection lookup waits until it finishes.
                    try {
                        final CollectionShellInPlaceUpdateOperation op = _operationFactory
                                .createCollectionShellInPlaceUpdateOperation(collection, collectionDescriptor);

                        op.start();
                        op.waitForCompletion();
                    } catch (final Exception e) {
                        // Any failure is logged only; the stored collection is still returned,
                        // possibly at its old version.
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            } else {
                // New collections are not checked for the shell update, since they were just built
                // from this descriptor.
                collection = createCollection(collectionDescriptor);
            }

            return collection;
        }
    }

    public FilteredCollection getOrCreateFilteredCollection(final CollectionDescriptor collectionDescriptor) {
        // Takes _filteredCollectionLock and then _collectionLock inside getOrCreateCollection;
        // other code taking both must use the same order.
        synchronized (_filteredCollectionLock) {
            return getOrCreateCollection(collectionDescriptor)
                    .getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    public FilteredCollection getOrCreateFilteredCollection(final String entityName) {
        // Builds a shell VIEW descriptor from the name, mirroring createArticle(String), then
        // takes the normal descriptor path.
        final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.isShell = true;
        collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, entityName,
                _settingsService.getSegmentName());
        collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, entityName);
        collectionDescriptor.name = entityName;

        return getOrCreateFilteredCollection(collectionDescriptor);
    }

    // Used for searches: always creates a new collection instead of looking one up in the database.
    public FilteredCollection createSearch(final CollectionDescriptor collectionDescriptor) {
        // Holds only _filteredCollectionLock, since no database lookup or stored collection is
        // involved.
        synchronized (_filteredCollectionLock) {
            return createCollection(collectionDescriptor)
                    .getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    /*
     * FilteredCollectionData
     */
    private FilteredCollectionData createFilteredCollectionData(final CollectionDescriptor collectionDescriptor) {
        // Injection and postConstruct follow the same order as for every other entity built here.
        final FilteredCollectionData filteredCollectionData = new FilteredCollectionData(
                collectionDescriptor);
        _applicationGraph.inject(filteredCollectionData);
        filteredCollectionData.postConstruct();
        return filteredCollectionData;
    }

    /**
     * Keyed by FilteredCollection.generateId on the descriptor rather than the "Class::::" prefix
     * form used elsewhere.
     */
    public FilteredCollectionData getOrCreateFilteredCollectionData(final CollectionDescriptor collectionDescriptor) {
        FilteredCollectionData filteredCollectionData = null;
        synchronized (_filteredCollectionDataLock) {
            // Sideloaded descriptors always get new filter data, matching the collection path.
            if (!collectionDescriptor.isSideloaded) {
                synchronized (FilteredCollectionData.DATABASE_LOCK) {
                    try {
                        filteredCollectionData = FilteredCollectionData.getDao().queryForId(
                                FilteredCollection.generateId(collectionDescriptor));
                    } catch (final SQLException e) {
                        // SQL errors are treated as a miss and lead to creation.
                        filteredCollectionData = null;
                    }
                }
            }

            if (filteredCollectionData == null) {
                filteredCollectionData = createFilteredCollectionData(collectionDescriptor);
            }
        }

        return filteredCollectionData;
    }

    /*
     * Banner
     */
    private Banner createBanner(final BannerDescriptor bannerDescriptor) {
        // Shared by both getOrCreateBanner overloads.
        final Banner newBanner = new Banner(bannerDescriptor);
        _applicationGraph.inject(newBanner);
        newBanner.postConstruct();
        return newBanner;
    }

    /**
     * Unlike articles and collections, there is no sideload check here: the database is always
     * consulted first.
     */
    public Banner getOrCreateBanner(final BannerDescriptor bannerDescriptor) {
        Banner banner = null;
        synchronized (_bannerLock) {
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    banner = Banner.getDao().queryForId("Banner::::" + bannerDescriptor.selfHref);
                } catch (final SQLException e) {
                    banner = null;
                }
            }

            if (banner == null) {
                banner = createBanner(bannerDescriptor);
            }
        }

        return banner;
    }

    /**
     * Builds a shell BANNER descriptor whose href and id come from the name and the current
     * segment.
     */
    private Banner createBanner(final String entityName) {
        synchronized (_bannerLock) {
            final BannerDescriptor descriptor = new BannerDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName,
                    _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.BANNER, entityName);
            descriptor.name = entityName;

            return createBanner(descriptor);
        }
    }

    /**
     * Same shape as getOrCreateArticle(String): the href is rebuilt from the name and segment and
     * used as the lookup key.
     */
    public Banner getOrCreateBanner(final String entityName) {
        Banner banner = null;
        synchronized (_bannerLock) {
            // A null name skips the lookup and creates a shell with a null entityId.
            if (entityName != null) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        final String selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName,
                                _settingsService.getSegmentName());
                        banner = Banner.getDao().queryForId("Banner::::" + selfHref);
                    } catch (final SQLException e) {
                        // A failed query is treated as not found.
                        banner = null;
                    }
                }
            }

            if (banner == null) {
                banner = createBanner(entityName);
            }
        }

        return banner;
    }

    /*
     * DynamicBanner
     */
    private DynamicBanner createDynamicBanner(final String entityName) {
        // Builds a shell DYNAMIC_BANNER descriptor from the name; the caller already holds
        // _dynamicBannerLock, which reentrancy allows.
        synchronized (_dynamicBannerLock) {
            final DynamicBannerDescriptor descriptor = new DynamicBannerDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName,
                    _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.DYNAMIC_BANNER, entityName);
            descriptor.name = entityName;

            return createDynamicBanner(descriptor);
        }
    }

    /**
     * Finds a dynamic banner by the href rebuilt from its name and segment, or creates a shell.
     */
    public DynamicBanner getOrCreateDynamicBanner(final String entityName) {
        DynamicBanner dynamicBanner = null;
        synchronized (_dynamicBannerLock) {
            if (entityName != null) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                        final String selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER,
                                entityName, _settingsService.getSegmentName());
                        // Key is "DynamicBanner::::" followed by the rebuilt href, matching the id
                        // hasEntity checks.
                        dynamicBanner = DynamicBanner.getDao().queryForId("DynamicBanner::::" + selfHref);
                    } catch (final SQLException e) {
                        dynamicBanner = null;
                    }
                }
            }

            if (dynamicBanner == null) {
                // A null name, a miss or a SQL error all lead here.
                dynamicBanner = createDynamicBanner(entityName);
            }
        }

        return dynamicBanner;
    }

    private DynamicBanner createDynamicBanner(final DynamicBannerDescriptor dynamicBannerDescriptor) {
        // Shared by both getOrCreateDynamicBanner overloads.
        final DynamicBanner newDynamicBanner = new DynamicBanner(dynamicBannerDescriptor);
        _applicationGraph.inject(newDynamicBanner);
        newDynamicBanner.postConstruct();
        return newDynamicBanner;
    }

    public DynamicBanner getOrCreateDynamicBanner(final DynamicBannerDescriptor dynamicBannerDescriptor) {
        DynamicBanner dynamicBanner = null;
        synchronized (_dynamicBannerLock) {
            // Sideloaded descriptors always create a new DynamicBanner.
            if (!dynamicBannerDescriptor.isSideloaded) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                        dynamicBanner = DynamicBanner.getDao()
                                .queryForId("DynamicBanner::::" + dynamicBannerDescriptor.selfHref);
                    } catch (final SQLException e) {
                        dynamicBanner = null;
                    }
                }
            }

            if (dynamicBanner == null) {
                dynamicBanner = createDynamicBanner(dynamicBannerDescriptor);
            }
        }

        return dynamicBanner;
    }

    /*
     * Layout
     */
    private Layout createLayout(final LayoutDescriptor layoutDescriptor) {
        // Builds, injects and postConstructs a Layout in that order.
        final Layout newLayout = new Layout(layoutDescriptor);
        _applicationGraph.inject(newLayout);
        newLayout.postConstruct();
        return newLayout;
    }

    /**
     * No sideload check; a stored Layout with the same selfHref is always reused.
     */
    public Layout getOrCreateLayout(final LayoutDescriptor layoutDescriptor) {
        Layout layout = null;
        synchronized (_layoutLock) {
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    layout = Layout.getDao().queryForId("Layout::::" + layoutDescriptor.selfHref);
                } catch (final SQLException e) {
                    layout = null;
                }
            }

            if (layout == null) {
                layout = createLayout(layoutDescriptor);
            }
        }

        return layout;
    }

    /*
     * SharedResource
     */
    public SharedResource getOrCreateSharedResource(final SharedResourceDescriptor descriptor) {
        // Reuses a stored shared resource by selfHref and fills in an entityId that an older
        // stored row may lack.
        SharedResource sharedResource = null;
        synchronized (_sharedResourceLock) {
            synchronized (SharedResource.DATABASE_LOCK) {
                try {
                    sharedResource = SharedResource.getDao().queryForId(
                            "SharedResource::::" + descriptor.selfHref);
                } catch (final SQLException ignored) {
                }
            }

            if (sharedResource != null) {
                // Only a missing entityId is repaired; an existing one is kept even if it differs
                // from the descriptor's.
                if (sharedResource.getEntityId() == null) {
                    DpsLog.w(DpsLogCategory.SHARED_RESOURCE,
                             "Updating entityId on shared resource that was missing an entityId. This should only happen after updating the database to version 31. %s",
                             descriptor.entityId);
                    sharedResource.setEntityId(descriptor.entityId);
                    // Persisted in the background, so the lookup does not wait for the write.
                    sharedResource.backgroundPersist();
                }
            } else {
                sharedResource = createSharedResource(descriptor);
            }
        }

        return sharedResource;
    }

    private SharedResource createSharedResource(final SharedResourceDescriptor descriptor) {
        // Built from the descriptor and prepared like the other entities.
        final SharedResource newSharedResource = new SharedResource(descriptor);
        _applicationGraph.inject(newSharedResource);
        newSharedResource.postConstruct();
        return newSharedResource;
    }

    /*
     * ArticleSharedResource
     */
    public ArticleSharedResource createArticleSharedResource(
            final Article article,
            final Resource resource,
            final UnversionedReference<SharedResource> ref) {
        // Links an article to one of its resources and the unversioned reference to the shared
        // resource; no lookup, so each call adds a new join object.
        final ArticleSharedResource articleSharedResource = new ArticleSharedResource(
                article,
                resource,
                ref);
        _applicationGraph.inject(articleSharedResource);
        articleSharedResource.postConstruct();
        return articleSharedResource;
    }

    public DynamicBannerSharedResource createDynamicBannerSharedResource(
            final DynamicBanner dynamicBanner,
            final Resource resource,
            final UnversionedReference<SharedResource> ref) {
        // Same as the article join, but for a dynamic banner; always a new object.
        final DynamicBannerSharedResource dynamicBannerSharedResource = new DynamicBannerSharedResource(
                dynamicBanner,
                resource,
                ref);
        _applicationGraph.inject(dynamicBannerSharedResource);
        dynamicBannerSharedResource.postConstruct();
        return dynamicBannerSharedResource;
    }

    /*
     * CollectionElement
     */
    public CollectionElement createCollectionElement(final Collection collection,
                                                     final ContentElement<?> contentElement,
                                                     final int chunkId,
                                                     final int chunkIndex,
                                                     final String sortValue,
                                                     final CardTemplate cardTemplate) {
        // The final true marks a normal element with sort value and card template; the sideload
        // variant below passes false with nulls for both.
        final CollectionElement collectionElement = new CollectionElement(collection, contentElement,
                chunkId, chunkIndex, sortValue, cardTemplate, true);
        _applicationGraph.inject(collectionElement);
        collectionElement.postConstruct();
        return collectionElement;
    }

    public CollectionElement createCollectionElementForSideloading(final Collection collection,
                                                                   final ContentElement<?> contentElement,
                                                                   final int chunkId,
                                                                   final int chunkIndex) {
        // Only this variant holds _collectionElementLock; createCollectionElement does not.
        synchronized (_collectionElementLock) {
            final CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null,
                    null, false);
            _applicationGraph.inject(collectionElement);
            collectionElement.postConstruct();
            return collectionElement;
        }
    }

    /*
     * CardTemplate
     */
    private CardTemplate createCardTemplate(final CardTemplateDescriptor desc) {
        // Builds, injects and postConstructs a CardTemplate.
        final CardTemplate cardTemplate = new CardTemplate(desc);
        _applicationGraph.inject(cardTemplate);
        cardTemplate.postConstruct();
        return cardTemplate;
    }

    /**
     * No sideload check; a stored template with the same selfHref is always reused.
     */
    public CardTemplate getOrCreateCardTemplate(final CardTemplateDescriptor desc) {
        CardTemplate cardTemplate = null;
        synchronized (_cardLock) {
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    cardTemplate = CardTemplate.getDao().queryForId("CardTemplate::::" + desc.selfHref);
                } catch (final SQLException e) {
                    // ignore
                }
            }

            if (cardTemplate == null) {
                cardTemplate = createCardTemplate(desc);
            }
        }

        return cardTemplate;
    }

    /*
     * LayoutCardTemplate
     */
    private LayoutCardTemplate createLayoutCardTemplate(final Layout layout,
                                                        final CardTemplate template) {
        // Joins one layout to one card template; prepared like the other entities.
        final LayoutCardTemplate newLayoutCardTemplate = new LayoutCardTemplate(layout, template);
        _applicationGraph.inject(newLayoutCardTemplate);
        newLayoutCardTemplate.postConstruct();
        return newLayoutCardTemplate;
    }

    /**
     * Unlike other lookups, this one matches on the layoutId and cardTemplateId columns rather
     * than a string id.
     */
    public LayoutCardTemplate getOrCreateLayoutCardTemplate(final Layout layout,
                                                            final CardTemplate template) {
        LayoutCardTemplate layoutCardTemplate = null;
        synchronized (_layoutCardTemplateLock) {
            synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                try {
                    // queryForFirst returns the first row matching both foreign keys, so
                    // duplicates in the table do not cause an error.
                    layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder().where()
                            .eq("layoutId", layout).and().eq("cardTemplateId", template)
                            .queryForFirst();
                } catch (final SQLException e) {
                    // ignore
                }
            }

            // A miss or a SQL error creates a new join.
            if (layoutCardTemplate == null) {
                layoutCardTemplate = createLayoutCardTemplate(layout, template);
            }
        }

        return layoutCardTemplate;
    }

    /*
     * Chunks
     */
    public FilteredCollectionChunks createFilteredCollectionChunks(final CollectionChunks unfilteredCollectionChunks,
                                                                   final Map<String, Boolean> visibilityMap,
                                                                   final SignalFactory signalFactory) {
        // Wraps the unfiltered chunks with a visibility map and a signal factory; it is neither
        // injected nor postConstructed here.
        final FilteredCollectionChunks filteredCollectionChunks = new FilteredCollectionChunks(
                unfilteredCollectionChunks, visibilityMap, signalFactory);
        return filteredCollectionChunks;
    }

    public CollectionChunks createCollectionChunks(final Collection collection) {
        // Injected but not postConstructed or persisted here.
        final CollectionChunks chunks = new CollectionChunks(collection);
        _applicationGraph.inject(chunks);

        return chunks;
    }

    private PagedChunk createSignalingChunk(final CollectionChunks chunks) {
        // The true argument is passed to every chunk built through these overloads.
        final PagedChunk chunk = new PagedChunk(chunks, true);
        _applicationGraph.inject(chunk);
        chunk.postConstruct();

        try {
            // Persisted straight away, before any contents are set; a failure is logged and the
            // unsaved chunk is still returned.
            chunk.persist();
        } catch (final SQLException e1) {
            DpsLog.e(DpsLogCategory.DATABASE, e1, "Persist PagedChunk failed.");
        }

        return chunk;
    }

    /**
     * Fills the chunk from a server elements descriptor after the base creation.
     */
    public PagedChunk createSignalingChunk(final CollectionChunks chunks, final ElementsDescriptor desc) {
        final PagedChunk chunk = createSignalingChunk(chunks);
        chunk.init(desc);

        try {
            // Persisted again so the contents set by init are stored; failures are only logged.
            chunk.persist();
        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
        }

        return chunk;
    }

    /**
     * Same as above, but filled from already-built collection elements.
     */
    public PagedChunk createSignalingChunk(final CollectionChunks chunks, final List<CollectionElement> elements) {
        final PagedChunk chunk = createSignalingChunk(chunks);
        chunk.init(elements);

        try {
            // Stores the contents set by init; failures are only logged.
            chunk.persist();
        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
        }

        return chunk;
    }

    /*
     * Entitlement
     */
    public Entitlement createEntitlement(final EntitlementDescriptor entitlementDescriptor) {
        // Wraps a server entitlement descriptor and prepares it like the entities.
        final Entitlement entitlement = new Entitlement(entitlementDescriptor);
        _applicationGraph.inject(entitlement);
        entitlement.postConstruct();

        return entitlement;
    }

    /**
     * A null descriptor marks the result as a non-entitlement; it is injected but postConstruct is
     * not called.
     */
    public Entitlement createNonEntitlement() {
        final Entitlement entitlement = new Entitlement(null);
        _applicationGraph.inject(entitlement);

        return entitlement;
    }

    /*
     * UnversionedReference
     */
    public <T extends Entity> UnversionedReference<T> createUnversionedReference(final String entityId,
                                                                                 final T currentVersion) {
        // Always creates; getOrCreateUnversionedReference is the variant that checks the database
        // first.
        final UnversionedReference<T> ref = new UnversionedReference<T>(entityId, currentVersion);
        _applicationGraph.inject(ref);
        ref.postConstruct();
        return ref;
    }

    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(final String entityId,
                                                                                      final T currentVersion) {
        // The whole lookup and any create run under the reference class's DATABASE_LOCK, so two
        // callers cannot both miss and create.
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                // References are keyed by the plain entityId, not a "Class::::" prefixed string.
                UnversionedReference<T> reference = UnversionedReference.getDao().queryForId(entityId);
                if (reference != null) {
                    return reference;
                } else if (currentVersion == null) {
                    // Without a current version nothing can be created, so a miss gives null.
                    return null;
                } else {
                    return createUnversionedReference(entityId, currentVersion);
                }
            } catch (final SQLException ignored) {
                // A SQL error also gives null, the same as a miss with no version.
                return null;
            }
        }
    }

    /**
     * Points an existing reference at this entity when their versions differ; it never creates a
     * reference.
     */
    public <T extends Entity> UnversionedReference<T> getAndUpdateUnversionedReference(final Entity entity) {
        UnversionedReference<T> ref = null;
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                // A SQL error is logged and leaves ref null, so the method returns null.
                ref = UnversionedReference.getDao().queryForId(entity.getEntityId());
            } catch (final SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }

        // Runs outside DATABASE_LOCK; the update happens only when the stored latest has a
        // different version, so repeated calls with the same entity write nothing.
        if (ref != null && !Objects.equals(entity.getVersion(), ref.getLatest().getVersion())) {
            ref.setLatest((T) entity);
            // The cast to T is unchecked; the caller's T must match the entity's real type.
            ref.update(true);
        }

        return ref;
    }

    /*
     * Preflight-y stuff
     */
    public MasterAccount createMasterAccount(final String id, final String title, final ArrayList<String> permissions,
                                             final ArrayList<PreflightPublication> publications) {
        // Builds a preflight master account from server data and prepares it like the entities.
        final MasterAccount masterAccount = new MasterAccount(id, title, permissions, publications);
        _applicationGraph.inject(masterAccount);
        masterAccount.postConstruct();
        return masterAccount;
    }

    public PreflightPublication createPreflightPublication(final String id, final String title, final String name,
                                                           final String publicationLink, final ArrayList<String> permissions) {
        // A plain value object: not injected and no postConstruct.
        return new PreflightPublication(id, title, name, publicationLink, permissions);
    }

    /**
     * Returns every stored master account, or null if the query failed.
     */
    public List<MasterAccount> getPreflightMasterAccounts() {
        synchronized (_preflightMasterAccountsLock) {
            List<MasterAccount> masterAccounts = null;
            synchronized (MasterAccount.DATABASE_LOCK) {
                try {
                    masterAccounts = MasterAccount.getDao().queryForAll();
                } catch (final SQLException ignored) {
                }
            }

            // Sorted in place by MasterAccount's natural order; null and empty lists are returned
            // as they are.
            if (masterAccounts != null && !masterAccounts.isEmpty()) {
                Collections.sort(masterAccounts);
            }

            return masterAccounts;
        }
    }

    /**
     * Turns a urn entity id into a versioned request href; returns null when the id does not have
     * the four-part form.
     */
    public String generateVersionedHref(final String entityId, final String version) {
        String href = null;
        // For "urn:p1:article:a1" this gives ["urn", "p1", "article", "a1"], so tokens 1 to 3 are
        // the project, type and name.
        final String[] stringTokens = entityId.split(":");
        // An id with more or fewer colon-separated parts, for example a name containing a colon or
        // the three-part publication id "urn:p1", yields null.
        if (stringTokens != null && stringTokens.length == 4) {
            final String projectId = stringTokens[1];
            final EntityType type = EntityType.parse(stringTokens[2]);
            final String entityName = stringTokens[3];

            final Map<String, String> vars = new HashMap<String, String>();
            vars.put("publicationId", projectId);
            vars.put("entityType", type.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            // The device segment comes from current settings, not from the id.
            vars.put("deviceSegment", _settingsService.getSegmentName());
            vars.put("version", version);

            // Each placeholder in the template is filled from vars, so the href carries the
            // project, type, name, version and segment.
            href = _httpUtils.expandTemplates(
                    "/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}",
                    vars);
            // Collection views also get the embed-all parameter appended.
            if (type == EntityType.VIEW) {
                href = _httpUtils.includeEmbedAllParam(href);
            }
        }

        return href;
    }

    /**
     * Builds the urn id parsed by generateVersionedHref; a null type or name returns null.
     */
    public String generateEntityId(final EntityType type, final String entityName) {
        String entityId = null;
        if (type != null && entityName != null) {
            final Map<String, String> vars = new HashMap<String, String>();
            // The project id comes from current settings, so ids built under a different project
            // differ even for the same name.
            vars.put("publicationId", _settingsService.getProjectId());
            vars.put("entityType", type.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            // With project "p1", a type id string of "Article" and name "a1", this yields
            // "urn:p1:article:a1", since the type part is lower-cased.
            entityId = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", vars);
        }

        return entityId;
    }
}
