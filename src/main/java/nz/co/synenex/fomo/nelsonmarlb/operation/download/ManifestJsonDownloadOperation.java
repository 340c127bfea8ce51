/*
 * Downloads the manifest.json of one dynamic content item as a single file through the base
 * download operation. doWork first builds the delivery URL from the content's href via the
 * settings service and fails fast when none can be built. The base doWork then runs, and
 * startDownloads queues the one download from that URL into the content's temp root and root.
 * Success only logs, while failure logs a warning and sends a download error event chosen by the
 * content's class.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTask;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation {

  @Inject
  ChromeCustomization _chromeCustomization;

  @Inject
  LoggingService _loggingService;

  /**
   * Null until doWork assigns it; startDownloads reads it, so it must not be called before doWork.
   */
  private String _manifestJsonUrl = null;

  public ManifestJsonDownloadOperation(final DynamicContent dynamicContent,
      final Collection parentCollection, final DpsDownloadManager downloadManager,
      final ThreadUtils threadUtils, final SettingsService settingsService)
      throws IOException {
    super(dynamicContent, parentCollection, null, downloadManager, threadUtils, null,
        settingsService, false);

  }

  /**
   * Reports null progress whatever downloads are pending.
   */
  @Override
  protected OperationProgress getOperationProgress(
      final HashMap<File, DpsDownloadTask> pendingDownloads) {

    // TODO: Include manifest in all content progress operation headers.
    return null;
  }

  @Override
  public void doWork() throws Throwable {
    super.checkForInterruption();
    _manifestJsonUrl = _settingsService.createDeliveryUrl(_dynamicContent.getContentHref());
    // A null URL means no delivery URL could be made from the content href; the exception stops
    // doWork before super.doWork starts any download.
    if (_manifestJsonUrl == null) {
      throw new IllegalStateException(
          "Missing manifest json url. Was a content refresh operation performed?");
    }
    super.doWork();
  }

  @Override
  protected void startDownloads() throws Exception {
    DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for %s",
        _dynamicContentId);
    // The file is named manifest.json and placed using the content's temp root and final root,
    // with the parent collection passed along.
    prepareAndStartDownload(_manifestJsonUrl, _dynamicContent.getTempRoot(),
        _dynamicContent.getRoot(), "manifest.json", null, true, _dynamicContent,
        _parentCollection, false);
  }

  @Override
  protected void onOperationSuccess() {
    DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for %s",
        _dynamicContentId);
  }

  @Override
  protected void onOperationFailure() {
    final String errorMessage = "Failed manifest json download for " + _dynamicContentId;
    DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);
    // Articles and banners each send their own client event carrying the content id and message.
    // Any other type sends no event and only logs an error naming its class.
    if (_dynamicContent instanceof Article) {
      _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
          .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError).setMessage(errorMessage)
          .send();
    } else if (_dynamicContent instanceof DynamicBanner) {
      _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
          .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError).setMessage(errorMessage)
          .send();
    } else {
      DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Unexpected DynamicContent type: %s for: %s",
          _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
    }
  }

}
