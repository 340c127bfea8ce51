/*
 * Runs two checked steps for one piece of dynamic content: the operation list that downloads and
 * parses the content, and a download of the shared resources its manifest JSON refers to. The
 * shared-resource step records each resource it finds in _sharedResources, keyed by entity id, and
 * registers this bucket as a purge blocker for each one. The work-done handler does the same for
 * the resources the download returns. triggerCompletion releases every blocker still in the map.
 * All reads and writes of the map hold its own lock. In prefetch mode, the shared-resource check
 * is skipped unless the manifest JSON needs updating.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket {
	@Inject
	OperationFactory _operationFactory;
	@Inject
	PurgeManager _purgeManager;
	@Inject
	SharedResourceUtils _sharedResourceUtils;

	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final boolean _isPrefetch;

	/**
	 * Maps entity id to a shared resource for which this bucket holds a purge blocker. An entry
	 * stays until triggerCompletion unregisters it.
	 */
	private final Map<String, SharedResource> _sharedResources = new HashMap<String, SharedResource>();
	/**
	 * Filled during the shared-resource check with resources that are not installed yet. Its
	 * emptiness decides whether that step runs.
	 */
	private final List<SharedResource> _resourcesToDownload = new ArrayList<SharedResource>();

	public DynamicContentDownloadAndParseOperationBucket(
			CollectionElement collectionElement,
			DynamicContent dynamicContent,
			boolean isPrefetch) {
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_isPrefetch = isPrefetch;
	}

	@Override
	protected OperationBucketItem[] getItems() {
		OperationBucketItem downloadAndParse = new OperationBucketItem() {
			@Override
			public boolean needsToPerformOperation() {
				// Runs when either flag is missing. For example, content that is installed but not
				// parsed still runs the step.
				return !_dynamicContent.isInstalled() || !_dynamicContent.isParsed();
			}

			@Override
			public Operation submitOperation(
					FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
				Operation op = _operationFactory
						.createDynamicContentDownloadAndParseOperationList(
								_dynamicContent, _collectionElement, listener, _isPrefetch);
				op.start();
				return op;
			}
		};

		OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem() {

			@Override
			public boolean needsToPerformOperation() {
				// If the manifest json needs updating, the shared resources operation has to run
				if (_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent)) {
					return true;
				} else if (_isPrefetch) {
					return false;
				} else {
					// We need to check the shared resources
					synchronized (_sharedResources) {
						for (DynamicContentSharedResource dcsr : _dynamicContent
								.getManifestJson().sharedResourcesMap.values()) {
							UnversionedReference<SharedResource> ref = dcsr
									.getSharedResource();
							SharedResource sr = ref.getLatest();
							// References with no latest version are skipped. They are neither
							// blocked from purge nor queued for download.
							if (sr == null) {
								continue;
							}

							// The blocker is registered before the install check, so resources
							// that are already installed are also protected from purge while the
							// bucket runs.
							_purgeManager.registerPurgeBlocker(sr,
									DynamicContentDownloadAndParseOperationBucket.this, false);

							if (!sr.isInstalled()) {
								_resourcesToDownload.add(sr);
							}

							_sharedResources.put(sr.getEntityId(), sr);
						}
					}

					// True only when at least one referenced resource is not installed.
					return !_resourcesToDownload.isEmpty();
				}
			}

			@Override
			public Operation submitOperation(
					FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
				OperationList op = _operationFactory
						.createDynamicContentSharedResourcesDownloadOperationList(
								_dynamicContent, _collectionElement, listener, _isPrefetch);
				// The handler is attached before start, so a work-done dispatch cannot happen
				// before it is listening.
				op.getWorkDoneSignal().add(_workDoneHandler);
				op.start();
				return op;
			}

			private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler = new Signal.Handler<Operation<OperationProgress>>() {
				@Override
				public void onDispatch(Operation<OperationProgress> operation) {
					// Update shared resource references whose latest version is installed
					ManifestJsonDescriptor descriptor = _dynamicContent
							.getManifestJson();
					if (descriptor != null) {
						for (DynamicContentSharedResource dcsr : _dynamicContent
								.getManifestJson().sharedResourcesMap
								.values()) {
							SharedResource latest = dcsr.getSharedResource()
									.getLatest();
							if (latest != null && latest.isInstalled()) {
								// Only references whose latest version is already installed are
								// moved forward; the others are left unchanged.
								dcsr.getSharedResource()
										.update(false);
							}
						}
					}

					// Store shared resource and register purge blocker
					List<SharedResource> sharedResources = ((SharedResourcesDownloadOperationList) operation)
							.getSharedResources();
					synchronized (_sharedResources) {
						for (SharedResource sharedResource : sharedResources) {
							// put returns the entry previously stored for the same entity id, or
							// null if there was none.
							SharedResource old = _sharedResources.put(
									sharedResource.getEntityId(),
									sharedResource);
							_purgeManager.registerPurgeBlocker(sharedResource,
									DynamicContentDownloadAndParseOperationBucket.this, false);
							// Unregister if there was a different previous version
							if (old != null && old != sharedResource) {
								_purgeManager.unregisterPurgeBlocker(old, DynamicContentDownloadAndParseOperationBucket.this,
										false, false);
							}
						}
					}
				}
			};
		};

		OperationBucket.OperationBucketItem items[] = { downloadAndParse,
				sharedResourceDownloadAndParse };
		return items;
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress() {
		// No initial download progress is supplied for this bucket.
		return null;
	}

	@Override
	protected void onOperationSuccess() {
		// Don't need to do anything on success
	}

	@Override
	protected void onOperationFailure() {
		// Don't need to do anything on failure
	}

	/**
	 * Returns the map object this bucket keeps updating, not a copy.
	 */
	public Map<String, SharedResource> getSharedResources() {
		synchronized(_sharedResources) {
			return _sharedResources;
		}
	}

	@Override
	protected void triggerCompletion() throws OperationException {
		try {
			super.triggerCompletion();
		} finally {
			synchronized(_sharedResources) {
				for (SharedResource sharedResource : _sharedResources.values()) {
					_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
				}
			}
		}
	}

	@Override
	public String getThreadDescription() {
		// Uses the content id to label the thread.
		return _dynamicContent.getId();
	}
}
