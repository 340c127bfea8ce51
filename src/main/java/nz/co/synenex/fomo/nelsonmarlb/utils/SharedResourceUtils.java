/*
 * Helps dynamic content work with the shared resources it references. It maps file URIs under a
 * content's symbolic-link folder onto the shared resource's own folder, and builds symbolic-link
 * folder paths under the external files directory. It also decides when a manifest or its shared
 * resources need updating, collects shared resources across a collection and its direct child
 * collections, and picks versions to display while registering purge blockers. The only state is
 * the injected SettingsService, which createSymbolicLinkFrom uses.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

/**
 * Utilities that deal with SharedResources
 */
@Singleton
public class SharedResourceUtils
{
    /**
     * Used only by createSymbolicLinkFrom, to turn a resource href into a delivery URL.
     */
    private final SettingsService _settingsService;

    @Inject
    public SharedResourceUtils(SettingsService settingsService)
    {
        _settingsService = settingsService;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Converts a uri below a shared resource's symbolic link folder into a uri below the shared resource's own folder
     *
     * @param sharedResources
     *     All shared resources
     * @param uri
     *     The uri to replace the beginning part of
     * @return The converted uri or the original uri if it is not a shared resources uri
     */
    public Uri convertSharedResourceUri(DynamicContent dynamicContent, Map<String, SharedResource> sharedResources, Uri uri)
    {
        // URIs that are not file URIs are returned unchanged.
        if (UriUtils.isFileUri(uri))
        {
            List<DynamicContentSharedResource> contentSharedResources = dynamicContent.getSharedResources();
            // If either list is null or empty there is nothing to map, so the URI is returned as
            // given.
            if (contentSharedResources == null || contentSharedResources.isEmpty() || sharedResources == null || sharedResources.isEmpty())
            {
                // Not a content holding shared resources
                return uri;
            }

            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "convertSharedResourceUri uri=%s", uri);

            String strUri = uri.toString();

            // The first link folder that prefixes the URI wins, and the loop breaks; later entries
            // are not checked.
            for (DynamicContentSharedResource contentSharedResource : contentSharedResources)
            {
                Uri symbolicLinkFrom = Uri.fromFile(contentSharedResource.getSymbolicLinkFrom());
                String sharedResourceEntityId = contentSharedResource.getSharedResource().getEntityId();
                SharedResource sharedResource = sharedResources.get(sharedResourceEntityId);

                // A join entry whose entity id is not in the map is logged and skipped, and the
                // search goes on with the next entry.
                if (sharedResource == null)
                {
                    DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Failed to find a shared resource matching entity id \"%s\" for dynamicContent \"%s\"", sharedResourceEntityId,
                           dynamicContent.getEntityId());
                    continue;
                }

                Uri symbolicLinkTo = Uri.fromFile(sharedResource.getSymbolicLinkTo());

                if (strUri.startsWith(symbolicLinkFrom.toString() + "/"))
                {
                    uri = Uri.parse(strUri.replace(symbolicLinkFrom.toString(), symbolicLinkTo.toString()));

                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Converted shared resource uri to %s", uri);
                    break;
                }
            }

        }
        return uri;
    }


    public String getMimeType(String url)
    {
        String type = null;
        // If MimeTypeMap has no mapping for the extension, the method returns null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }


    /**
     * Returns the symbolic link folder for the resource, named after the last path segment of its delivery url
     */
    public File createSymbolicLinkFrom(Resource resource)
    {
        // Returns null when the delivery URL cannot be built. Otherwise it only builds a File
        // path; nothing is created on disk.
        File symbolicLinkFrom = null;
        Uri href;
        try
        {
            href = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
        }
        catch (IOException e)
        {
            return null;
        }

        // The folder is named after the last path segment of the delivery URL. For example,
        // ".../resources/abc123" gives <externalFilesDir>/abc123.
        String symbolicFolderName = href.getLastPathSegment();
        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        symbolicLinkFrom = new File(externalFilesDir, symbolicFolderName);

        return symbolicLinkFrom;
    }


    /**
     * Returns true unless the shared resource objects are downloaded and a manifest descriptor
     * exists. In that case the answer comes from shouldTrySharedResourceUpdate.
     */
    public boolean shouldUpdateManifestJson(DynamicContent dynamicContent)
    {
        boolean isDownloaded = dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
        ManifestJsonDescriptor descriptor = dynamicContent.getManifestJson();
        boolean shouldUpdate = true;

        if (isDownloaded && descriptor != null)
        {
            shouldUpdate = shouldTrySharedResourceUpdate(dynamicContent);
        }
        else
        {
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource manifest needs updating. downloaded=%b, descriptorNull=%b, %s", isDownloaded, descriptor == null, dynamicContent.getName());
        }
        return shouldUpdate;
    }

    /**
     * Returns true as soon as any shared resource in the manifest map should try an auto update.
     * The manifest must be non-null, which shouldUpdateManifestJson checks before calling this.
     */
    public boolean shouldTrySharedResourceUpdate(DynamicContent dynamicContent)
    {
        for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContent.getManifestJson().sharedResourcesMap.values())
        {
            if (dynamicContentSharedResource.getSharedResource().shouldTryAutoUpdate())
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns all shared resources within this collection and its child collections that are relevant to this collection
     */
    public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection)
    {
        // With the flag true, this collection's dynamic contents contribute their shared
        // resources, and each direct child collection contributes only its dynamic banners' shared
        // resources.
        return getSharedResourcesInCollection(collection, true);
    }


    /**
     * Returns all shared resources within this collection and all its child collections that are relevant to this collection
     *
     * @param collection
     *     The main collection to fetch all shared resources for
     * @param includeDynamicBannerSharedResourcesInChildCollections
     *     Whether or not to include dynamic banner shared resources of child collections in this collection.
     *     When false, only the dynamic banner shared resources of this collection are returned.
     * @return All shared resources that are relevant to this collection
     */
    private Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection, boolean includeDynamicBannerSharedResourcesInChildCollections)
    {
        // A set, so a reference reached through several elements is kept once, by the references'
        // equality.
        Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<UnversionedReference<SharedResource>>();

        List<ISignalingPagedChunk> chunkList = collection.getChunks().getChunks();

        for (ISignalingPagedChunk chunk : chunkList)
        {
            List<CollectionElement> collectionElements = chunk.getElementsClone();

            for (CollectionElement collectionElement : collectionElements)
            {
                ContentElement contentElement = collectionElement.getContentElement();

                // With the flag true, every DynamicContent element is taken. With it false, only
                // DynamicBanner elements are taken, which is how child collections are handled.
                if (!includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicBanner
                      || includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicContent)
                {
                    List<DynamicContentSharedResource> contentSharedResources = ((DynamicContent) contentElement).getSharedResources();

                    if (contentSharedResources != null)
                    {
                        for (DynamicContentSharedResource contentSharedResource : contentSharedResources)
                        {
                            sharedResources.add(contentSharedResource.getSharedResource());
                        }
                    }
                }

                if (includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof Collection)
                {
                    Set<UnversionedReference<SharedResource>> childSharedResources = getSharedResourcesInCollection(((Collection) contentElement), false);
                    for (UnversionedReference<SharedResource> reference : childSharedResources)
                    {
                        sharedResources.add(reference);
                    }
                }
            }
        }

        return sharedResources;
    }


    /**
     * Returns null when the manifest is null, or when updates are allowed and any shared resource
     * should try an auto update, or when a chosen version is not installed. Otherwise it returns
     * the chosen version of every shared resource in the manifest, each with a purge blocker
     * registered for purgeBlocker.
     */
    public List<SharedResource> getInstalledSharedResources(ManifestJsonDescriptor manifestJson, Object purgeBlocker, boolean allowUpdates, PurgeManager purgeManager)
    {
        List<SharedResource> sharedResources = new ArrayList<SharedResource>();
        SharedResource displayVersion;
        boolean isInstalled = true;

        if (manifestJson != null)
        {
            for (DynamicContentSharedResource resource : manifestJson.sharedResourcesMap.values())
            {
                UnversionedReference<SharedResource> ref = resource.getSharedResource();

                // This break happens before anything is registered for the current entry. Blockers
                // already registered for earlier entries are undone below.
                if (allowUpdates && ref.shouldTryAutoUpdate())
                {
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource should try updating. Returning null list of shared resources.");
                    isInstalled = false;
                    break;
                }
                else
                {
                    displayVersion = ref.getLatest();
                    // When updates are not allowed and the latest version is not installed but the
                    // current one is, the current one is shown. For example, if A's latest is
                    // installed, and B's latest is not but B's current is, the result is [A
                    // latest, B current].
                    if (!allowUpdates && !displayVersion.isInstalled() && ref.getCurrent().isInstalled())
                    {
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Latest shared resource version is not installed. Using current version instead");
                        displayVersion = ref.getCurrent();
                    }

                    // The blocker is registered and the version added to the list before the
                    // installed check. So a version that is not installed is also in the list, and
                    // its blocker is removed by the cleanup loop.
                    purgeManager.registerPurgeBlocker(displayVersion, purgeBlocker, false);
                    sharedResources.add(displayVersion);

                    if (!displayVersion.isInstalled())
                    {
                        isInstalled = false;
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is not installed. Returning null list of shared resources.");
                        break;
                    }
                }
            }
        }
        else
        {
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Manifest json is null. Returning null list of shared resources.");
            return null;
        }

        // Undoes every registration made above, so a null result leaves no blockers behind.
        if (!isInstalled)
        {
            // make sure all blockers are removed for shared resources that are not completed in case we are
            // going to return null
            for (SharedResource sharedResource : sharedResources)
            {
                purgeManager.unregisterPurgeBlocker(sharedResource, purgeBlocker, false, false);
            }
            sharedResources = null;
        }

        return sharedResources;
    }

    /**
     * Up to date means the same content object (compared by reference) and lists of equal size,
     * where every latest resource is contained in the current list by equals. For example, [X,Y]
     * against [Y,X] is true. Both lists must be non-null whenever the two contents are the same
     * object.
     */
    public boolean isUpToDate(DynamicContent latestContent, List<SharedResource> latestSharedResources, DynamicContent currentContent, List<SharedResource> currentSharedResources)
    {
        if (latestContent == currentContent && currentSharedResources.size() == latestSharedResources.size())
        {
            for (SharedResource latestSharedResource : latestSharedResources)
            {
                if (!currentSharedResources.contains(latestSharedResource))
                {
                    DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because the current shared resource list does not"
                                                                        + " contain the latest version of \"%s\"", latestSharedResource.getEntityId());
                    return false;
                }
            }

            return true;
        }
        else
        {
            // Only logs which check failed; the result is false either way.
            if (latestContent != currentContent)
            {
                DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because current and latest version do not match.");
            }
            else
            {
                DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because the current shared resource size is %d and the latest size is %d.",
                       currentSharedResources.size(), latestSharedResources.size());
            }
            return false;
        }
    }
}
