/*
 * Brings one shared resource onto the device in three steps: fetch its manifest JSON, parse it,
 * then fetch the files the manifest lists. Each step is an OperationListItem that reports whether
 * it still has to run and, if so, gets that step's operation from the SharedResource and resumes
 * it. The checks read state that the steps themselves leave on the SharedResource, a persisted
 * download flag or the parsed descriptor, so steps already done are passed over.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList {

    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final SharedResource _sharedResource;
    /**
     * Handed only to the file download step; the manifest download reports no progress at all.
     */
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourceDownloadOperationList(Collection collection, DynamicContent dynamicContent,
            SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems() {

        OperationListItem jsonDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Reads the JSON part flag that SharedResourceJsonDownloadOperation sets and
                // persists on success, so a manifest already fetched is not fetched again.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // The shared resource supplies the operation; resume() is called on whatever it
                // returns before the list gets it back.
                Operation op = _sharedResource
                        .getOrCreateSharedResourceJsonDownloadOperation(_collection, _dynamicContent);
                op.resume();
                return op;
            }
        };

        OperationListItem jsonParse = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Checks for a parsed descriptor rather than a flag;
                // SharedResourceJsonParseOperation sets it only after a read succeeds, so a failed
                // parse leaves this true.
                return _sharedResource.getManifestJson() == null;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                op.resume();
                return op;
            }
        };

        OperationListItem primaryDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Skipped once the JSON_RESOURCES part is marked downloaded.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _sharedResource
                        .getOrCreateSharedResourceDownloadOperation(_progressListener);
                op.resume();
                return op;
            }
        };

        // The order follows the data: the parse opens the manifest.json that the first step saves
        // in the resource root, and the file download comes after the parse.
        return new OperationListItem[] {jsonDownload, jsonParse, primaryDownload};
    }
}
