/*
 * Base for downloads of one piece of dynamic content, such as an article, that fetch files listed
 * in the content's manifest. The constructor caches the manifest's resource map, the delivery URL
 * built from the manifest href, and whether the content is a legacy folio article. shouldDownload
 * and getOperationProgress both read the resource map. The prepareAndStartDownload helpers resolve
 * sources against the manifest URL and tag each download with the content and its parent
 * collection.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTask;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Extends {@link FileListDownloadOperation} to add useful shared functionality of dynamic content (e.g. articles) downloads
 */
public abstract class AbstractDynamicContentDownloadOperation extends FileListDownloadOperation
{
    protected final DynamicContent _dynamicContent;
    protected final String _dynamicContentId;
    protected final String _dynamicContentClass;
    protected final Collection _parentCollection;
    /**
     * Manifest resources keyed by source. This is null when the content has no manifest, which
     * lets shouldDownload accept any source.
     */
    protected final Map<String, Resource> _validResources;

    private final String _manifestDownloadUrl;
    private final boolean _isLegacyArticle;

    public AbstractDynamicContentDownloadOperation(DynamicContent dynamicContent, Collection parentCollection,
            DownloadTaskProgressListener downloadForwarder, DpsDownloadManager downloadManager,
            ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor, SettingsService settingsService,
            boolean isStateChanging) throws IOException
    {
        // The content's temporary root and final root are handed to the file list download base
        // along with the download services.
        super(isStateChanging, dynamicContent.getTempRoot(), dynamicContent.getRoot(), downloadForwarder, downloadManager,
                threadUtils, backgroundExecutor, settingsService);
        _dynamicContent = dynamicContent;
        _dynamicContentId = dynamicContent.getId();
        _dynamicContentClass = dynamicContent.getClass().getSimpleName();
        _parentCollection = parentCollection;

        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
        _validResources = manifest == null ? null : manifest.resources;
        // Built once, because every source started through the prepareAndStartDownload helpers is
        // resolved against this URL.
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());

        // Legacy folio articles do not report an operation progress
        _isLegacyArticle = dynamicContent instanceof Article && ((Article) _dynamicContent).isLegacyFolioFormat();
    }

    @Override
    protected Purgeable getPurgeable()
    {
        // The dynamic content itself is what this download can purge.
        return _dynamicContent;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        // Stays null for legacy folio articles, so they report no progress.
        FileListDownloadProgress progress = null;
        // Legacy articles get no operation progress
        if (!_isLegacyArticle)
        {
            // Add up the sizes of the pending resources listed in the manifest
            int maxProgress = 0;
            // Only tasks that map to a source in _taskToSourceMap count. Example: pending tasks
            // for sources with manifest lengths 1000 and 500 give a maximum of 1500. A task whose
            // source is missing from the manifest adds nothing and logs a warning.
            for (DpsDownloadTask task : pendingDownloads.values())
            {
                String source = _taskToSourceMap.get(task);
                if (source != null)
                {
                    // With no manifest, every mapped task falls to the warning branch and the
                    // maximum stays 0.
                    Resource resource = _validResources == null ? null : _validResources.get(source);
                    if (resource != null)
                    {
                        maxProgress += resource.length;
                    }
                    else
                    {
                        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                    }
                }
            }

            progress = new FileListDownloadProgress(maxProgress);
        }
        return progress;
    }

    // Helper method to prepare and start a download for a manifest resource
    protected final DpsDownloadTask prepareAndStartDownload(Resource resource, boolean removeExistingFile, boolean isThumbnailDownload) throws IOException
    {
        // A null resource starts nothing and returns null; otherwise its href and md5 are used.
        return resource == null ? null : prepareAndStartDownload(resource.href, resource.md5, removeExistingFile, isThumbnailDownload);
    }

    // Helper method to prepare and start a download for a source relative to the manifest download url
    protected final DpsDownloadTask prepareAndStartDownload(String source, String md5, boolean removeExistingFile, boolean isThumbnailDownload) throws IOException
    {
        // A null source returns null. Otherwise the inherited overload gets the manifest URL as
        // its base, plus this content and its parent collection.
        return source == null ? null : prepareAndStartDownload(_manifestDownloadUrl, source, md5, removeExistingFile, _dynamicContent, _parentCollection, isThumbnailDownload);
    }

    @Override
    protected boolean shouldDownload(String source)
    {
        // Without a manifest every source is allowed; with one, only the sources listed in it.
        return _validResources == null || _validResources.containsKey(source);
    }

    @Override
    public String getThreadDescription()
    {
        // The content id describes the thread running this download.
        return _dynamicContent.getId();
    }
}
