/*
 * Downloads a shared resource's manifest.json as a one-file FileListDownloadOperation. doWork
 * first turns the resource's manifest href into a delivery URL, and startDownloads queues that URL
 * into the resource's temporary root, with the resource root as its final place. On success, the
 * JSON part is flagged as downloaded under the operation's key and the resource is persisted. The
 * operation can be neither cancelled nor paused and reports no progress.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTask;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {

    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final SharedResource _sharedResource;

    private final String _sharedResourceId;
    /**
     * Null until doWork fills it, and startDownloads reads it, so downloads must not start before
     * doWork.
     */
    private String _sharedResourceJsonUrl = null;

    public SharedResourceJsonDownloadOperation(Collection collection, DynamicContent dynamicContent,
            SharedResource sharedResource, DpsDownloadManager dpsDownloadManager, ThreadUtils threadUtils,
            BackgroundExecutor backgroundExecutor, SettingsService settingsService) throws IOException {

        // The temporary and final roots come from the resource; startDownloads passes the same
        // pair again for the single file.
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, dpsDownloadManager, threadUtils,
                backgroundExecutor, settingsService);

        // Assigned after super(), so these values replace whatever the base constructor set.
        this._isCancelable = false;
        this._isPausable = false;

        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        // Built when the work runs, not at construction, so the href and settings are read at that
        // point.
        _sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
        super.doWork();
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // No progress is produced for the single manifest file; updateProgress below is likewise
        // empty.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress progress) {
    }

    @Override
    protected boolean shouldDownload(String fileName) {
        // Every name is accepted, since only the manifest is queued.
        return true;
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
        // Stored as manifest.json in the resource root, the same path
        // SharedResourceJsonParseOperation builds and opens.
        prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(),
                "manifest.json", null, true, _dynamicContent, null, false);
    }

    @Override
    protected void onOperationSuccess() {

        // The flag is tied to this operation's _key. A SQLException from persist is logged and not
        // rethrown, so the operation still counts as a success even if the flag was not stored.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e,
                    "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s",
                _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {

        // Only logs; no flag changes, so the list's check still reports the JSON as missing.
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
    }
}
