/*
 * Downloads the manifest.xml file of a single piece of dynamic content (an article or a dynamic
 * banner) and records the outcome on that content. doWork resolves the delivery URL, marks the
 * download as initiated and persists it, then hands control to the base class's doWork;
 * startDownloads reads the URL that doWork stored in a field. On success the content is marked as
 * having its MANIFEST_XML part, and failures to persist are only logged. Download failures are
 * logged locally and also reported through the logging service with an event chosen by content
 * type.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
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

public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation
{
   /**
    * Filled in after construction by the generated inject adapter, which also injects the base
    * class's members.
    */
   @Inject
   ChromeCustomization _chromeCustomization;
   @Inject
   LoggingService _loggingService;
   
   /**
    * Set in doWork just before the base class's doWork runs; it stays null until then.
    */
   private String _manifestXmlUrl = null;
   
   public ManifestXmlDownloadOperation(DynamicContent dynamicContent, Collection issue, DpsDownloadManager downloadManager, ThreadUtils threadUtils, SettingsService settingsService) throws IOException
   {
      super(dynamicContent, issue, null, downloadManager, threadUtils, null, settingsService, true);
   }

   @Override
   public void doWork() throws Throwable
   {
      DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", (DpsLog.getName(_dynamicContent)));
      checkForInterruption();
      
      // A null URL is turned into an IllegalStateException below, so no download is attempted
      // without a manifest location.
      _manifestXmlUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());

      if (_manifestXmlUrl == null)
      {
         throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
      }

      // The initiated state is persisted before the base download begins; an SQLException from
      // persist leaves doWork, so the download then never starts.
      _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
      _dynamicContent.persist();
      super.doWork();
      
      DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", (DpsLog.getName(_dynamicContent)));
   }

   /**
    * Reports no progress object, and the pending-download map is ignored.
    */
   @Override
   protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
   {
      return null;
   }

   /**
    * Intentionally empty, so progress updates for this single-file download are dropped.
    */
   @Override 
   protected void updateProgress(OperationProgress progress)
   {
   }
   
   @Override
   protected void startDownloads() throws Exception
   {
      DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD,
            "Beginning manifest xml download for %s. name: %s, id: %s, local storage: %s",
            _dynamicContent.getClass().getSimpleName(),
            DpsLog.getName(_dynamicContent), 
            _dynamicContentId,
            _dynamicContent.getLocalStorageId());

      // The file is named manifest.xml under the content root, which is the exact path
      // ManifestXmlParseOperation builds and reads.
      prepareAndStartDownload(_manifestXmlUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.xml", null, true, _dynamicContent, _parentCollection, false);
   }
   
   @Override
   protected void onOperationSuccess()
   {
      // ManifestXmlParseOperation only copies files from other versions that have this
      // MANIFEST_XML part marked.
      _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.MANIFEST_XML);
      
      // A persist failure is logged and reported but not rethrown, so the success log still runs
      // and the in-memory downloaded state stays set.
      try
      {
         _dynamicContent.persist();
      }
      catch(SQLException e)
      {
         String errorMessage = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";
         DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, errorMessage);
         
         // Only articles and dynamic banners have a remote manifest-error event; any other type is
         // logged locally only.
         if(_dynamicContent instanceof Article)
         {
            _loggingService.createLogBuilder()
               .setEntityId(_dynamicContentId)
               .setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
               .setMessage(errorMessage)
               .send();
         }
         else if(_dynamicContent instanceof DynamicBanner)
         {
            _loggingService.createLogBuilder()
               .setEntityId(_dynamicContentId)
               .setClientEvent(LoggingService.ClientEvent.DynamicBannerManifestError)
               .setMessage(errorMessage)
               .send();
         }
         else
         {
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
         }
      }
      
      DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD,
            "Successful manifest xml download for %s: %s",
            _dynamicContent.getClass().getSimpleName(),
            DpsLog.getName(_dynamicContent));
   }
   
   @Override
   protected void onOperationFailure()
   {
      // Builds a message of the form "Failed manifest xml download for Article: <id>", which is
      // used for both the warning and the remote event.
      String errorMessage = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContentId;
      DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);
      
      // The downloaded state is left unchanged here; only the event type varies, with other
      // content types logged locally as unexpected.
      if(_dynamicContent instanceof Article)
      {
         _loggingService.createLogBuilder()
            .setEntityId(_dynamicContentId)
            .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
            .setMessage(errorMessage)
            .send();
      }
      else if(_dynamicContent instanceof DynamicBanner)
      {
         _loggingService.createLogBuilder()
            .setEntityId(_dynamicContentId)
            .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
            .setMessage(errorMessage)
            .send();
      }
      else
      {
         DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
      }
   }
}
