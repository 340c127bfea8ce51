/*
 * Downloads every file listed in a shared resource's manifest, reusing files from other stored
 * versions where it can. startDownloads, an override of a FileListDownloadOperation hook, returns
 * at once for an installed resource. Otherwise it copies files with matching md5 from prior
 * versions, then queues one download per manifest resource in priority order, recording each in
 * _validResources. getOperationProgress reads that map to compute the maximum progress, and
 * onOperationSuccess marks the JSON_RESOURCES part downloaded and persists it. The PurgeManager is
 * field-injected, so it is null until injection has run.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleReaderException;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTask;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory;

public class SharedResourceDownloadOperation extends FileListDownloadOperation
{
	@Inject PurgeManager _purgeManager;
	
	/**
	 * Maps each trimmed source path queued in startDownloads to its manifest Resource;
	 * getOperationProgress uses it to look up lengths.
	 */
	private final Map<String, Resource> _validResources = new HashMap<>();
	private final DatabaseUtils _databaseUtils;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;

	public SharedResourceDownloadOperation(
			SharedResource sharedResource,
			DownloadTaskProgressListener progressListener,
			DpsDownloadManager downloadManager,
			BackgroundExecutor executor,
			ThreadUtils threadUtils,
			SettingsService settingsService,
			DatabaseUtils databaseUtils,
			FileUtils fileUtils,
			StreamFactory streamFactory,
			ManifestJsonReader manifestJsonReader)
			throws IOException
	{
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), progressListener, downloadManager, threadUtils, executor, settingsService);
		// Both flags are cleared even though cancel and pause are overridden below; those
		// overrides only log and delegate to the superclass.
		_isCancelable = false;
		_isPausable = false;
		
		_databaseUtils = databaseUtils;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
		_sharedResource = sharedResource;
		_sharedResourceId = sharedResource.getId();
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
		super.doWork();
	}
	
	@Override
	protected Purgeable getPurgeable ()
	{
		return _sharedResource;
	}

	@Override
	protected void startDownloads() throws IOException, ArticleReaderException, SQLException
	{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);
		// An installed resource needs nothing copied or queued, so none of the steps below run.
		if (_sharedResource.isInstalled())
		{
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is already installed. Returning immediately: %s", _sharedResourceId);
			return;
		}
		
		String sharedResourceRoot = _sharedResource.getManifestJsonHref();
		// Start offset for cutting a resource href down to a source path. For a manifest href of
		// length 6 the trim is 5, so substring(5) drops the first five characters of each resource
		// href and keeps the rest, including the sixth.
		int hrefDestinationFrontTrim = sharedResourceRoot.length() - 1;
        Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();
        // Other stored versions of the same shared resource are the only copy sources; a null or
        // empty result skips copying.
        List<SharedResource> priorSharedResources = _databaseUtils.getOtherVersionSharedResources(_sharedResource);
        
        if (priorSharedResources != null && !priorSharedResources.isEmpty())
        {
        	DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Found %d prior versions of the shared resource to copy files from: %s", priorSharedResources.size(), _sharedResourceId);
    		boolean wasFileCopied = false;
    		for (SharedResource priorSharedResource : priorSharedResources)
    		{
    			// Blocks purging of the prior version while its files are read; the finally block
    			// unregisters it even when copying throws.
    			_purgeManager.registerPurgeBlocker(priorSharedResource, this, false);
    			try
    			{
    				// Only versions with their JSON part downloaded are considered; the others are
    				// skipped but are still blocked and unblocked.
    				if (priorSharedResource.isDownloaded(SharedResource.DownloadPart.JSON))
    				{
    					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Prior shared resource version %s has something downloaded. Checking for files to copy to new version. %s",
                                priorSharedResource.getLocalStorageId(), _sharedResource.getLocalStorageId());
                    	ManifestJsonDescriptor priorDescriptor = priorSharedResource.getManifestJson();
                    	// With no descriptor in memory, the prior version's manifest.json is
                    	// parsed straight from its root directory.
                    	if (priorDescriptor == null)
                    	{
                    		String basePath = priorSharedResource.getRoot().getAbsolutePath();
        					DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"", priorSharedResource.getId(), basePath);
                    		File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
                    		InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
                    		priorDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
                    	}
                    	HashMap<String, Resource> priorResourceMap = new HashMap<>();
                    	// Keyed by md5 so files match by content, not by path; when two prior
                    	// resources share an md5, the later one overwrites the earlier in the map.
                    	for (Resource priorResource : priorDescriptor.resources.values())
                    	{
                    		priorResourceMap.put(priorResource.md5, priorResource);
                    	}
                    	int hrefSourceFrontTrim = priorSharedResource.getManifestJsonHref().length() - 1;
                    	// OR-accumulated, so one successful copy from any prior version is enough
                    	// to trigger the size update below.
                    	wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(priorSharedResource, priorResourceMap, hrefSourceFrontTrim, _sharedResource, resources, hrefDestinationFrontTrim);
    				}
    			}
    			catch (Exception e)
    			{
    				// A failure on one prior version is logged and the loop moves on to the next,
    				// so copying is best effort and does not stop the downloads.
    				DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to copy files from shared resource \"%s\"", priorSharedResource.getId());
    			}
    			finally
    			{
    				_purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
    			}
    		}
    		if (wasFileCopied)
    		{
    			// Update the shared resource's size
    			_purgeManager.updatePurgeableSize(_sharedResource);
    		}
        }
        else
        {
        	DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Couldn't find any prior versions of the shared resource to copy files from: %s", _sharedResourceId);
        }
        
        // Draining the queue with poll yields resources in the Resource type's priority order,
        // which iterating the queue would not. Every manifest resource is queued, including any
        // copied above.
        PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);
        Resource resource;
        for (resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
            String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
            String source = resource.href.substring(hrefDestinationFrontTrim);
            // Recorded before the download starts, so getOperationProgress can find the resource
            // for any task created here.
            _validResources.put(source, resource);
            prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), source, resource.md5, true, _sharedResource, null, false);
        }		
	}
	
    @Override
    protected boolean shouldDownload(String source)
    {
        // Accepts every source; no filtering happens at this level.
        return true;
    }
    
    @Override
	public boolean cancel()
	{
    	DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
		return super.cancel();
	}
    
    @Override
    public boolean pause()
    {
    	DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
        return super.pause();
    }
    
    @Override
    public boolean resume()
    {
    	DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
        return super.resume();
    }
	
	@Override
	protected void onOperationSuccess ()
	{
		// The flag is set in memory first. If persisting fails the error is only logged, and the
		// operation still logs success.
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
		try
		{
			_sharedResource.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
		}
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
	}
	
	@Override
	protected void onOperationFailure ()
	{
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
	}
	
	/**
	 * Sums the manifest length of each pending task's resource as the maximum progress. Tasks with
	 * no source in _taskToSourceMap add nothing and log nothing; sources missing from
	 * _validResources add nothing but log a warning. For example, two pending tasks whose
	 * resources have lengths 1000 and 2500 give a maximum of 3500.
	 */
	@Override
	protected OperationProgress getOperationProgress (HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		int maxProgress = 0;
		DpsDownloadTask task;
		String source;
		Resource resource;
		for (Object taskObj : pendingDownloads.values())
		{
			task = (DpsDownloadTask)taskObj;
			source = _taskToSourceMap.get(task);
			if(source != null) {
			    resource = _validResources.get(source);
			    if(resource != null) {
			        maxProgress += resource.length;
			    } else {
			        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
			    }
			}
		}
		
		return new FileListDownloadProgress(maxProgress);
	}
	
	@Override
	public String getThreadDescription ()
	{
		return _sharedResourceId;
	}
}
