/*
 * Pins a collection's browse page by collecting its thumbnail images: the layout's background
 * image and one thumbnail for each visible collection element, sized by the element's distilled
 * card template when one exists. doWork blocks purging of the collection, marks the download as
 * initiated, and builds a list of DownloadRequest entries. Any image already in the Glide disk
 * cache is copied straight into the collection root instead of being queued. doWork then hands off
 * to the inherited doWork, and startDownloads issues each queued request. On success the
 * collection is marked as having its browse page downloaded, and that state is persisted.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import android.util.SparseArray;

import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTask;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsDiskLruCacheWrapper;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsGlideUrl;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsOriginalKey;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsSafeKeyGenerator;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.CardMatrix;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

import static nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory.BROWSE_PAGE_DOWNLOAD;
import static nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory.PINNING;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation
{
	/**
	 * Turns a cache key into the file name used both for a copy from the Glide cache and for a
	 * download target, so either route writes the same file.
	 */
	@Inject
	DpsSafeKeyGenerator		_safeKeyGenerator;

	@Inject
	PurgeManager			_purgeManager;

	/**
	 * One pending image fetch; doWork fills every field before adding it to the list.
	 */
	private class DownloadRequest
	{
		public Entity	entity;

		public String	url;

		public File		tempRoot;

		public File		destRoot;

		public String	fileName;
	}

	/**
	 * Filled only by doWork and read by startDownloads.
	 */
	private final ArrayList<DownloadRequest>	_downloadRequests	= new ArrayList<DownloadRequest>();
	
	private final FilteredCollection			_collection;

	private final String	_collectionId;
	
	private final DeviceUtils _deviceUtils;

	/**
	 * Static, so directory creation is serialised across every instance of this operation, not
	 * just within one.
	 */
	private static final Object DIRECTORY_LOCK_FINAL = new Object();

	public PinCollectionBrowsePageOperation(FilteredCollection collection, DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, SettingsService settingsService, DeviceUtils deviceUtils) throws IOException
	{
		// Temporary and final roots both come from the collection; every request below uses these
		// same two directories.
		super(true, collection.getTempRoot(), collection.getRoot(), progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);

		_collection = collection;
		_collectionId = collection.getId();
		_deviceUtils = deviceUtils;
	}

	@Override
	protected Purgeable getPurgeable()
	{
		return _collection;
	}

	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s", _collectionId);

		for (DownloadRequest request : _downloadRequests)
		{
			DpsLog.v(PINNING, "PinCollectionBrowsePageOperation: initiate download %s", request.url);
			
			// Each request is started with its own entity and with this collection as the owning
			// collection.
			prepareAndStartDownload(request.url, request.tempRoot, request.destRoot, request.fileName, null, true, request.entity, _collection, true);
		}
	}

	@Override
	protected boolean shouldDownload(String source)
	{
		// Filtering has already happened in doWork: only images missing from the Glide cache were
		// queued, so every queued source is downloaded.
		return true;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);

		// Registered before any state change or file write, with the collection acting as its own
		// blocker.
		_purgeManager.registerPurgeBlocker(_collection, _collection, true);
		
		// Initiated state is persisted before any image work, so it is stored even if the
		// operation fails later; a SQLException from persist propagates out of doWork.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
		_collection.persist();

		// Background is downloaded using the dynamic image href only

		Layout layout = _collection.getLayout();

		// The background is queued only when the layout uses a background image and the collection
		// has a background href.
		if (layout.useBackgroundImage())
		{
			if (_collection.getBackgroundHref() != null)
			{
				String backgroundImageUrl = _settingsService.createDeliveryUrl(_collection.getId(), _collection.getDynamicThumbnailHref().getDefaultHref());

				DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(_collection, null, backgroundImageUrl, null);
				// The key wraps the Glide URL's cache key with an empty signature, so it can match
				// the entry Glide stored for the same URL.
				DpsOriginalKey cacheKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(), EmptySignature.obtain());
				String fileName = _safeKeyGenerator.getSafeKey(cacheKey);

				if (!getImageFromGlide(cacheKey, fileName))
				{
					DownloadRequest downloadRequest = new DownloadRequest();
					downloadRequest.entity = _collection;
					downloadRequest.url = backgroundImageUrl;
					downloadRequest.tempRoot = _collection.getTempRoot();
					downloadRequest.destRoot = _collection.getRoot();
					downloadRequest.fileName = fileName;					
					_downloadRequests.add(downloadRequest);
				}			
			}		
		
		}

		// Keyed by card template index; a null entry means the template has no distilled form for
		// this matrix and screen, and its elements use the default href.
		SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<DistilledCardTemplate>();

		CardMatrix cardMatrix = _collection.getMatrix();

		for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
		{
			CardTemplate template = layoutTemplate.getCardTemplate();

			if (template.hasDistilled(cardMatrix, _deviceUtils.getUsableScreenDimensions()))
			{
				distilledTemplates.put(template.getIndex(), template.getDistilled(cardMatrix, _deviceUtils.getUsableScreenDimensions()));
			}
			else
			{
				distilledTemplates.put(template.getIndex(), null);
			}
		}


		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();

		for (ISignalingPagedChunk chunk : chunks)
		{
			List<CollectionElement> collectionElements = chunk.getElementsClone();

			for (CollectionElement collectionElement : collectionElements)
			{
				// Checked once per element, so a large collection can be interrupted between
				// elements rather than only after the whole scan.
				checkForInterruption();

				ContentElement contentElement = collectionElement.getContentElement();

				// Only articles can be hidden from the browse page; other content types are always
				// included.
				if (contentElement instanceof Article)
				{
					if (((Article) contentElement).hideFromBrowsePage())
					{
						continue;
					}
				}

				// SparseArray.get returns null for an index that was never put, so an element
				// whose template is not in the layout also falls back to the default href.
				DistilledCardTemplate cardTemplate = distilledTemplates.get(collectionElement.getCardTemplate().getIndex());

				String url;

				if (cardTemplate != null)
				{
					// For example, a distilled template with a 300x200 image requests
					// getHrefForSize(300, 200, p), where p is the device's image size percent.
					url = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref().getHrefForSize(cardTemplate.image.width, cardTemplate.image.height, _deviceUtils.getImageSizePercent()));
				}
				else
				{
					url = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref().getDefaultHref());
				}
				
				DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(contentElement, _collection, url, null);
				DpsOriginalKey cacheKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(), EmptySignature.obtain());
				String fileName = _safeKeyGenerator.getSafeKey(cacheKey);

				if (!getImageFromGlide(cacheKey, fileName))
				{
					DownloadRequest downloadRequest = new DownloadRequest();
					downloadRequest.entity = contentElement;
					downloadRequest.url = url;
					downloadRequest.tempRoot = _collection.getTempRoot();
					downloadRequest.destRoot = _collection.getRoot();
					downloadRequest.fileName = fileName;
					_downloadRequests.add(downloadRequest);
				}			
			}
		}

		// Called only after every request has been added, so startDownloads sees the complete
		// list.
		super.doWork();
	}

	@Override
	public boolean cancel()
	{
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s", _collectionId);

		return super.cancel();
	}

	@Override
	public boolean pause()
	{
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);

		return super.pause();
	}

	@Override
	public boolean resume()
	{
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);

		return super.resume();
	}

	@Override
	protected void onOperationSuccess()
	{
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s", _collectionId);

		// A persist failure here is only logged, so the stored collection can lag behind the
		// in-memory BROWSE_PAGE flag.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);

		try
		{
			_collection.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(PINNING, e, "Failed to persist Collection changes");
		}
	}

	@Override
	protected void onOperationFailure()
	{
		DpsLog.w(BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		// No progress object is reported for this operation.
		return null;
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}

	/**
	 * Returns true only when the key is found in the Glide disk cache and the file is copied into
	 * the collection root. Any exception, including a failed copy, is swallowed and gives false,
	 * so the caller queues a download instead.
	 */
	private boolean getImageFromGlide(DpsOriginalKey cacheKey, String fileName)
	{
		boolean status = false;
		
		try
		{
			File cachedFile = null;

			// The wrapper can be absent; in that case nothing counts as cached and every image is
			// downloaded.
			if (DpsDiskLruCacheWrapper.get() != null)
			{
				cachedFile = DpsDiskLruCacheWrapper.get().get(cacheKey);			
			}

			if (cachedFile != null)
			{
				File destFile = new File(_collection.getRoot(), fileName);

				synchronized (DIRECTORY_LOCK_FINAL)
				{
					// The parent is the collection root unless the file name contains path
					// separators.
					destFile.getParentFile().mkdirs();
				}

				Files.copy(cachedFile, destFile);

				status = true;

				DpsLog.v(BROWSE_PAGE_DOWNLOAD, "PinCollectionBrowsePageOperation: retrieved from Glide %s", cacheKey);
			}
		}
		catch (Exception ex)
		{	
		}
		
		return status;
	}
}
