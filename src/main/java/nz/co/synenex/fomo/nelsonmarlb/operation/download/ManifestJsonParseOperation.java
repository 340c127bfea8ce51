/*
 * Reads the shared-resource list from a piece of dynamic content's manifest, taken from the cached
 * descriptor on the content or parsed from manifest.json under its root folder. Each listed
 * resource is matched to an existing content-to-resource join. Existing ones that need no update,
 * or that need one while the device is offline, are skipped. The rest are resolved over HTTP via a
 * symlink JSON and, when present, its latest version, giving an updated or new SharedResource
 * entity and, if needed, a new join row. The descriptor's sharedResourcesMap holds the
 * resource-to-join lookups and is stored back on the content before purge blockers are refreshed.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicBannerSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.SharedResourceDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory;

import okhttp3.ResponseBody;

/**
 * Responsible for parsing the manifest.json file inside the folder for the provided
 * {@link DynamicContent}. The operation will create any required {@link DynamicContentSharedResource}
 * objects defined in a dynamic content's manifest.json file.
 *
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress> {

    // region Injected dependencies

    @Inject
    SettingsService _settingsService;

    /**
     * Gets or creates SharedResource entities and unversioned references, and creates the article
     * or banner join rows.
     */
    @Inject
    EntityFactory _entityFactory;

    /**
     * Called once, after every manifest resource has been handled, to refresh purge blockers for
     * the content.
     */
    @Inject
    PurgeManager _purgeManager;

    /**
     * Turns a manifest Resource into the symbolic-link File that existing joins are matched
     * against.
     */
    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /**
     * Queried once per run. When offline, resources already linked and flagged for update keep
     * their cached version.
     */
    @Inject
    NetworkUtils _networkUtils;

    /**
     * Performs both HTTP requests, passing the content and the collection of the collection
     * element with each.
     */
    @Inject
    EntitlementHelper _entitlementHelper;

    // endregion

    // region Private data

    /**
     * Collection element whose collection is passed along with the entitlement requests
     */
    private final CollectionElement _collectionElement;

    /**
     * The content whose manifest is being parsed
     */
    private final DynamicContent _dynamicContent;

    /**
     * Unlike the injected fields, these three come in through the constructor; together they
     * locate, open and parse manifest.json when the content has no cached descriptor.
     */
    private final FileUtils _fileUtils;

    private final StreamFactory _streamFactory;

    private final ManifestJsonReader _manifestJsonReader;

    // endregion

    // region Constructor

    public ManifestJsonParseOperation(CollectionElement collectionElement,
                                      DynamicContent dynamicContent,
                                      FileUtils fileUtils,
                                      StreamFactory streamFactory,
                                      ManifestJsonReader manifestJsonReader) {
        super(false);

        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    // endregion

    // region Overrides

    @Override
    public void doWork() throws Throwable {
        // Used to build the manifest.json path and in both start and completion log messages.
        String basePath = _dynamicContent.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Beginning manifest json parse for dynamicContent %s at path %s",
                _dynamicContent.getId(),
                basePath);

        // Use the manifest already cached on the dynamic content, otherwise read it from the manifest.json file
        final ManifestJsonDescriptor manifestJsonDescriptor;
        if (_dynamicContent.getManifestJson() == null) {
            // The path is the root plus the platform separator plus the file name, e.g. root
            // /data/c1 gives /data/c1/manifest.json on Unix.
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
        } else {
            manifestJsonDescriptor = _dynamicContent.getManifestJson();
        }

        // Read once before the loop, so a connectivity change partway through does not affect
        // later resources.
        boolean isOnline = _networkUtils.isOnline();
        // Existing joins for this content. They are searched by symbolic-link file here and by
        // shared resource entity id inside the lock below.
        List<DynamicContentSharedResource> contentSharedResourceList = _dynamicContent.getSharedResources();
        for (Resource resource : manifestJsonDescriptor.sharedResources) {
            File symbolicLinkFile;

            // Get the shared resource model (if it exists) and store in contentSharedResource local variable

            DynamicContentSharedResource contentSharedResource = null;

            // Unmapped resources are matched by symbolic-link file. The first join that matches is
            // cached in the map and the search stops.
            if (!manifestJsonDescriptor.sharedResourcesMap.containsKey(resource)) {
                symbolicLinkFile = _sharedResourceUtils.createSymbolicLinkFrom(resource);
                for (DynamicContentSharedResource r : contentSharedResourceList) {
                    if (symbolicLinkFile.equals(r.getSymbolicLinkFrom())) {
                        manifestJsonDescriptor.sharedResourcesMap.put(resource, r);
                        contentSharedResource = r;

                        break;
                    }
                }
            }

            // Covers resources mapped by an earlier parse of a cached descriptor as well as ones
            // matched just above.
            if (manifestJsonDescriptor.sharedResourcesMap.containsKey(resource)) {
                contentSharedResource = manifestJsonDescriptor.sharedResourcesMap.get(resource);
            }

            // Stays null when no join was found. Such a resource skips the checks below and goes
            // to the network even when offline.
            UnversionedReference<SharedResource> unversionedSharedResource = null;
            if (contentSharedResource != null) {
                unversionedSharedResource = contentSharedResource.getSharedResource();
            }

            // If existing entity and shouldn't auto update then ignore
            if (unversionedSharedResource != null) {
                // Existing references not flagged for auto update are left as they are.
                if (!unversionedSharedResource.shouldTryAutoUpdate()) {
                    DpsLog.v(
                            DpsLogCategory.SHARED_RESOURCE,
                            "Shared resource does not need an update: %s",
                            unversionedSharedResource.getEntityId()
                    );

                    continue;
                } else if (!isOnline) {
                    DpsLog.v(
                            DpsLogCategory.SHARED_RESOURCE,
                            "Shared resource needs to be updated. However, we're not online and will use the cached version. %s",
                            unversionedSharedResource.getEntityId()
                    );

                    continue;
                } else {
                    DpsLog.v(
                            DpsLogCategory.SHARED_RESOURCE,
                            "We're online and the shared resource needs updating. Attempting update. %s",
                            unversionedSharedResource.getEntityId()
                    );
                }
            }

            // Otherwise continue with auto update logic

            // Get the symbolic link content to determine the link to the latest version of the shared resource
            String requestUrl = _settingsService.createDeliveryUrl(resource.href);
            // First request: the symlink JSON for the resource's href, resolved to a delivery URL.
            EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(
                    requestUrl,
                    _dynamicContent,
                    _collectionElement.getCollection()
            );
            // Captured before the try so that the outer finally closes this body whether the
            // status check, JSON parsing or database work fails.
            ResponseBody symlinkResponse = tokenResponse.response.body();

            try {
                // A non-success status raises DistributionException with the request URL and
                // status code. It propagates out of doWork, so later resources are not processed
                // and purge blockers are not updated.
                if (!tokenResponse.response.isSuccessful()) {
                    throw new DistributionException(
                            ViewerExceptionCode.BAD_RESPONSE,
                            "Invalid response",
                            null,
                            tokenResponse.requestUrl,
                            tokenResponse.response.code()
                    );
                }

                SharedResourceDescriptor sharedResourceDescriptor = new SharedResourceDescriptor();

                ObjectMapper mapper = new ObjectMapper();
                // The symlink body is read as a JSON tree holding an "href" field and an optional
                // "latest" field.
                JsonNode symlinkJsonNode = mapper.readTree(symlinkResponse.byteStream());
                String selfHref = symlinkJsonNode.get("href").asText();
                JsonNode latestNode = symlinkJsonNode.get("latest");
                String latest = latestNode == null ? null : latestNode.asText();

                // With no latest link, the self href serves as both selfHref and entityId and
                // lastModified is the literal "unknown". No links map is set, so latestVersionHref
                // is not filled in later.
                if (latest == null) {
                    DpsLog.v(
                            DpsLogCategory.SHARED_RESOURCE,
                            "Symlink file was missing the latest link. This can happen for content that has never been updated. %s",
                            selfHref
                    );

                    sharedResourceDescriptor.selfHref = selfHref;
                    sharedResourceDescriptor.entityId = selfHref;
                    sharedResourceDescriptor.lastModified = "unknown";
                } else {
                    // With a latest link, the entity is keyed by the latest href, which is also
                    // recorded under the "latestVersion" key for the entity update below.
                    sharedResourceDescriptor.entityId = latest;
                    sharedResourceDescriptor.links = new HashMap<>();

                    LinkDescriptor latestLinkDescriptor = new LinkDescriptor();
                    latestLinkDescriptor.href = latest;
                    latestLinkDescriptor.name = "latest";
                    sharedResourceDescriptor.links.put("latestVersion", latestLinkDescriptor);

                    // Request the latest shared resource version to read Last-Modified and Link
                    requestUrl = _settingsService.createDeliveryUrl(latest);

                    // Second request, for the latest version. It replaces tokenResponse, and its
                    // body is closed by the inner finally, separately from the symlink body.
                    tokenResponse = _entitlementHelper.performBasicHttpRequest(
                            requestUrl,
                            _dynamicContent,
                            _collectionElement.getCollection()
                    );

                    try {
                        if (!tokenResponse.response.isSuccessful()) {
                            throw new DistributionException(
                                    ViewerExceptionCode.BAD_RESPONSE,
                                    "Invalid response",
                                    null,
                                    tokenResponse.requestUrl,
                                    tokenResponse.response.code()
                            );
                        }

                        // Left null when the response carries no Last-Modified header.
                        sharedResourceDescriptor.lastModified = tokenResponse.response.header("Last-Modified", null);

                        String headerLink = tokenResponse.response.header("Link", null);
                        int indexOfManifest = headerLink.lastIndexOf("manifest.json");
                        // For example, a header of <abc/def/manifest.json> has manifest.json at
                        // index 9, so substring(1, 9) yields abc/def/.
                        sharedResourceDescriptor.selfHref = headerLink.substring(1, indexOfManifest); // Drop the leading character and everything from manifest.json on

                        DpsLog.v(
                                DpsLogCategory.SHARED_RESOURCE,
                                "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s",
                                sharedResourceDescriptor.lastModified, selfHref, latest, headerLink, sharedResourceDescriptor.selfHref
                        );
                    } finally {
                        ResponseBody body = tokenResponse.response.body();
                        if (body != null) {
                            body.close();
                        }
                    }
                }

                // Ties the descriptor to the publication of the content being parsed.
                sharedResourceDescriptor.publicationId = _dynamicContent.getPublication().getEntityId();

                // lastModified is overwritten whenever it is missing or differs. latestVersionHref
                // is only filled when still unset, so an existing value is kept.
                SharedResource existingSharedResource = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);
                if (existingSharedResource.getLastModified() == null || !existingSharedResource.getLastModified().equals(sharedResourceDescriptor.lastModified)) {
                    existingSharedResource.setLastModified(sharedResourceDescriptor.lastModified);
                }
                if (existingSharedResource.getLatestVersionHref() == null
                        && sharedResourceDescriptor.links != null
                        && sharedResourceDescriptor.links.containsKey("latestVersion")) {
                    existingSharedResource.setLatestVersionHref(sharedResourceDescriptor.links.get("latestVersion").href);
                }
                // Persisted once, after both field updates, and before any reference or join
                // refers to it.
                existingSharedResource.persist();

                // Update existing reference latest to point to the existing SharedResource
                if (unversionedSharedResource != null) {
                    // Repoints the existing reference and clears its auto-update flag, so the next
                    // parse skips this resource at the shouldTryAutoUpdate check.
                    unversionedSharedResource.setLatest(existingSharedResource);
                    unversionedSharedResource.setTryAutoUpdate(false);
                    unversionedSharedResource.persist();
                }

                // Create DynamicSharedResource relationship and persist to database
                // Need to lock on the correct join table
                Object databaseLock;
                // Articles and dynamic banners each lock their own join table. Any other type
                // throws here, after the SharedResource has already been persisted but before any
                // join is written.
                if (_dynamicContent instanceof Article) {
                    databaseLock = ArticleSharedResource.DATABASE_LOCK;
                } else if (_dynamicContent instanceof DynamicBanner) {
                    databaseLock = DynamicBannerSharedResource.DATABASE_LOCK;
                } else {
                    throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
                }

                // Checking and creating the join under one lock keeps another thread using the
                // same table from running between the map check and the insert.
                synchronized (databaseLock) {
                    // Check for DynamicContentSharedResource again and put into manifest if it already exists
                    for (DynamicContentSharedResource _contentSharedResource : contentSharedResourceList) {
                        // Matches by the referenced shared resource's entity id. This loop does
                        // not break, so if several joins match, the last one is the one kept in
                        // the map.
                        if (existingSharedResource.getEntityId().equals(_contentSharedResource.getSharedResource().getEntityId())) {
                            manifestJsonDescriptor.sharedResourcesMap.put(resource, _contentSharedResource);
                        }
                    }

                    // If the map doesn't contain the Resource then create a new DynamicContentSharedResource
                    if (!manifestJsonDescriptor.sharedResourcesMap.containsKey(resource)) {
                        // If unversionedSharedResource is null, create a new one
                        if (unversionedSharedResource == null) {
                            // A fresh reference keyed by the shared resource's entity id, for
                            // resources that had no join before this run.
                            unversionedSharedResource = _entityFactory.getOrCreateUnversionedReference(existingSharedResource.getEntityId(), existingSharedResource);
                            unversionedSharedResource.setLatest(existingSharedResource);
                        }

                        // Same type dispatch as the lock selection, so the join is created in the
                        // table whose lock is held.
                        if (_dynamicContent instanceof Article) {
                            contentSharedResource = _entityFactory.createArticleSharedResource((Article) _dynamicContent, resource, unversionedSharedResource);
                        } else if (_dynamicContent instanceof DynamicBanner) {
                            contentSharedResource = _entityFactory.createDynamicBannerSharedResource((DynamicBanner) _dynamicContent, resource, unversionedSharedResource);
                        } else {
                            throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
                        }

                        // Persisted and then mapped, so a later pass over this descriptor finds
                        // the resource at the containsKey check above.
                        contentSharedResource.persist();
                        manifestJsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
                    }
                }
            } finally {
                // Closes the symlink body on every path, including the continue-free success path
                // and any exception.
                if (symlinkResponse != null) {
                    symlinkResponse.close();
                }
            }
        }

        // Cache the parsed manifest on the dynamic content
        if (_dynamicContent.getManifestJson() == null) {
            // Stored only when the content had no descriptor. Otherwise the cached descriptor is
            // the same object and its map has already been updated in place.
            _dynamicContent.setManifestJson(manifestJsonDescriptor);
        }

        // Runs only after the loop completes without an exception.
        _purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Completed manifest json parse for dynamicContent %s at path %s",
                _dynamicContent.getId(),
                basePath);
    }

    // endregion

    // region Base overrides

    @Override
    public String getThreadDescription() {
        // Identifies this operation's thread by the id of the content being parsed.
        return _dynamicContent.getId();
    }

    // endregion
}
