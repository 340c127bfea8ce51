/*
 * Brings the shared resources of one dynamic content item up to date as four ordered steps:
 * download the manifest JSON, parse it, download the shared resources that are not installed, then
 * record the set on the content. Each step's needsToPerformOperation decides whether it runs, and
 * its submitOperation starts the work. The download step's check fills _sharedResources and
 * _sharedResourcesToDownload and registers a purge blocker for each resource it picks, and
 * triggerCompletion releases those blockers. That check must run before the download's
 * submitOperation, which reads the list. Sideloaded content skips all four steps, and a prefetch
 * skips the last two.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

public class SharedResourcesDownloadOperationList extends OperationList {
    @Inject
    OperationFactory _operationFactory;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    SharedResourceUtils _sharedResourceUtils;
    @Inject
    NetworkUtils _networkUtils;
    private final DynamicContent _dynamicContent;
    private final CollectionElement _collectionElement;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;
    /**
     * Holds every resource chosen from the manifest and blocked from purging; code that reads or
     * writes it synchronizes on the list itself.
     */
    private final List<SharedResource> _sharedResources = new ArrayList<SharedResource>();
    /**
     * Holds the subset of chosen resources that are not yet installed; this is the list given to
     * the download bucket operation.
     */
    private final List<SharedResource> _sharedResourcesToDownload = new ArrayList<SharedResource>();

    /**
     * @param dynamicContent The dynamic content for these shared
     *            resource downloads
     * @param collectionElement A collection element that contains the dynamic
     *            content and is attached to a tree or collection.
     * @param progressListener A listener to notify of download progress.
     *            Optional.
     * @param isPrefetch If the operation is a prefetch
     */
    public SharedResourcesDownloadOperationList(final DynamicContent dynamicContent,
            final CollectionElement collectionElement,
            final FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            final boolean isPrefetch) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        final OperationListItem manifestJsonDownload = new OperationListItem() {
            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                final Operation<OperationProgress> op = _operationFactory.createManifestJsonDownloadOperation(
                        _dynamicContent,
                        _collectionElement.getCollection());
                op.start();
                return op;
            }

            @Override
            public boolean needsToPerformOperation() {
                // The manifest is downloaded only when the content is not sideloaded and its
                // shared-resource objects are not yet marked as downloaded.
                return !_dynamicContent.isSideloaded() &&
                        !_dynamicContent
                                .isDownloaded(
                                        DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }
        };

        final OperationListItem manifestJsonParse = new OperationListItem() {
            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                // The parse operation comes from the content through get-or-create, so it may
                // already exist, which is why it is resumed rather than started.
                final Operation<OperationProgress> op =
                        _dynamicContent
                                .getOrCreateManifestJsonParseOperation(
                                        _collectionElement);
                op.resume();
                return op;
            }

            @Override
            public boolean needsToPerformOperation() {
                if (_dynamicContent.isSideloaded()) {
                    return false;
                }

                // A parse is needed when there is no manifest yet, or when the counts differ; for
                // example, a map with 3 entries against 2 shared resources on the content returns
                // true.
                if (_dynamicContent.getManifestJson() == null ||
                        _dynamicContent.getManifestJson().sharedResourcesMap.size() != _dynamicContent
                                .getSharedResources()
                                .size()) {
                    return true;
                }

                // When the counts match, the utility decides whether an update is worth trying.
                return _sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent);
            }
        };

        final OperationListItem sharedResourceDownloads = new OperationListItem() {
            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                final Operation<OperationProgress> op = _operationFactory
                        .createSharedResourcesDownloadOperationBucket(
                                _collectionElement.getCollection(),
                                _dynamicContent, _sharedResourcesToDownload, _progressListener);
                op.start();
                return op;
            }

            @Override
            public boolean needsToPerformOperation() {
                boolean newSharedResources;
                // Returning here also means no purge blockers are registered, so both lists stay
                // empty for sideloaded content and prefetches.
                if (_dynamicContent.isSideloaded() || _isPrefetch) {
                    return false;
                }
                // Online state is read once, so every manifest entry in this pass uses the same
                // mode.
                final boolean onlineMode = _networkUtils.isOnline();
                synchronized (_sharedResources) {
                    // Use the manifest's shared resources map to pick the latest revision, falling back
                    // to the installed current revision when offline, and block purging of each chosen one
                    for (DynamicContentSharedResource contentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap
                            .values()) {
                        final UnversionedReference<SharedResource> sharedResourceReference =
                                contentSharedResource.getSharedResource();
                        final SharedResource currentSharedResource = sharedResourceReference.getCurrent();
                        SharedResource latestSharedResource = sharedResourceReference.getLatest();
                        // An entry with no latest revision is skipped completely: it is neither
                        // blocked, queued, nor recorded.
                        if (latestSharedResource == null) {
                            continue;
                        }
                        if (!onlineMode) {
                            // When offline and the latest revision isn't installed but the current
                            // one is, the current one is used, so nothing gets queued that can't
                            // be fetched.
                            if (!latestSharedResource.isInstalled() && currentSharedResource.isInstalled()) {
                                latestSharedResource = currentSharedResource;
                            }
                        }
                        // This list is the owner of the blocker, and triggerCompletion unregisters
                        // it for every entry in _sharedResources.
                        _purgeManager.registerPurgeBlocker(latestSharedResource,
                                SharedResourcesDownloadOperationList.this, false);
                        if (!latestSharedResource.isInstalled()) {
                            _sharedResourcesToDownload.add(latestSharedResource);
                        }
                        _sharedResources.add(latestSharedResource);
                    }
                    // For example, with three entries (one with no latest, one installed, one not
                    // installed) _sharedResources ends up with 2, the download list with 1, and
                    // the result is true.
                    newSharedResources = !_sharedResourcesToDownload.isEmpty();
                }
                return newSharedResources;
            }
        };

        final OperationListItem setSharedResources = new OperationListItem() {
            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // Runs under the same conditions as the manifest download, plus the sideload and
                // prefetch exclusions.
                final Operation<OperationProgress> op = _operationFactory
                        .createSetSharedResourcesOperation(_dynamicContent);
                op.start();
                return op;
            }

            @Override
            public boolean needsToPerformOperation() {
                if (_dynamicContent.isSideloaded() || _isPrefetch) {
                    return false;
                }
                return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }
        };

        // Order matters here: the parse needs the downloaded manifest, and the download check
        // reads the parsed manifest's sharedResourcesMap.
        return new OperationListItem[]{
                manifestJsonDownload,
                manifestJsonParse,
                sharedResourceDownloads,
                setSharedResources
        };
    }

    public List<SharedResource> getSharedResources() {
        // The lock is held only while the reference is read, and callers get the live list itself,
        // not a snapshot.
        synchronized (_sharedResources) {
            return _sharedResources;
        }
    }

    @Override
    protected void triggerCompletion() throws OperationException {
        // The finally block releases the purge blockers even when the base completion throws.
        try {
            super.triggerCompletion();
        } finally {
            synchronized (_sharedResources) {
                for (SharedResource sharedResource : _sharedResources) {
                    _purgeManager.unregisterPurgeBlocker(sharedResource,
                            SharedResourcesDownloadOperationList.this, false, false);
                }
            }
        }
    }

    @Override
    public String getThreadDescription() {
        // The content id is used as the thread description.
        return _dynamicContent.getId();
    }
}
