/*
 * Builds download runnables for the manager; as an injected singleton, it lets the manager get
 * runnables from the object graph instead of constructing them itself.
 */
package nz.co.synenex.fomo.nelsonmarlb.downloadmanager;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.utils.NameValuePair;

@Singleton
public class DpsDownloadRunnableFactory {
  @Inject
  public DpsDownloadRunnableFactory() {
  }

  public DpsDownloadRunnable createRunnable(DpsDownloadManager downloadManager, URL from,
                                            File temp, File to, String checksum,
                                            List<NameValuePair> headers, Entity forEntity,
                                            Collection forParentCollection, boolean isThumbnailDownload) {
    // Every argument, including the manager, goes to the constructor unchanged and unchecked.
    return new DpsDownloadRunnable(downloadManager, from, temp, to, checksum, headers, forEntity,
      forParentCollection, isThumbnailDownload);
  }
}
