/*
 * Loads the manifest.xml under a dynamic content's root into a manifest descriptor and attaches it
 * to the content. The whole step is skipped when the content already holds a manifest. For content
 * that is not installed yet, each other version found in the database is protected from purging
 * while its resources are matched against the new manifest by md5 and copied across. An error in
 * one version is logged and the loop moves on to the next. For HTML index manifests, every
 * resource is marked as shared before the manifest is stored with the operation's key.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.DynamicContentManifestXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory;

public class ManifestXmlParseOperation extends Operation<OperationProgress>
{
   private final DynamicContent _dynamicContent;
   private final FileUtils _fileUtils;
   private final DatabaseUtils _databaseUtils;
   private final StreamFactory _streamFactory;
   private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;
   /**
    * Injected after construction by the generated adapter, so it is null inside the constructor;
    * only the not-installed branch uses it.
    */
   @Inject
   PurgeManager _purgeManager;

   
   public ManifestXmlParseOperation(DynamicContent dynamicContent, FileUtils fileUtils, DatabaseUtils databaseUtils, StreamFactory streamFactory, DynamicContentManifestXmlReader dynamicContentManifestXmlReader)
   {
      super(true);

      _isCancelable = true;
      _dynamicContent = dynamicContent;
      _fileUtils = fileUtils;
      _databaseUtils = databaseUtils;
      _streamFactory = streamFactory;
      _dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
   }

   @Override
   public void doWork() throws Throwable
   {
      // This line runs even when the manifest is already loaded, but the matching "Done" line is
      // written only when a parse actually happens.
      DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s",(DpsLog.getName(_dynamicContent)));
      
      // Because setManifest stores a non-null manifest at the end, running the operation again on
      // the same content does nothing past this check.
      if(_dynamicContent.getManifest() == null)
      {
         String basePath = _dynamicContent.getRoot().getAbsolutePath();
         
         DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
   
         //load the manifest object
         File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
         InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
         DynamicContentManifestDescriptor manifest = _dynamicContentManifestXmlReader.readManifestXml(isManifestXml);
         
         // Installed content does not reuse files from other versions.
         if (!_dynamicContent.isInstalled()) {

             Collection<Resource> resources = manifest.resources.values();
             //put unchanged files from an old dynamicContent into the new one we are downloading
             List<DynamicContent> otherDynamicContents = _databaseUtils.getOtherVersionDynamicContent(_dynamicContent);

             if(!otherDynamicContents.isEmpty())
             {
                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Found %d other versions of the dynamicContent to copy files from: %s", otherDynamicContents.size(), _dynamicContent.getId());

                boolean wasFileCopied = false;
                // The trim value is the manifest href length minus one; for example, a
                // 12-character href gives 11.
                int hrefDestinationFrontTrim = _dynamicContent.getManifestHref().length() - 1;
                for(DynamicContent otherDynamicContent : otherDynamicContents)
                {

                   // Each registration is paired with the unregister in the finally block, so the
                   // other version is released even when copying throws.
                   _purgeManager.registerPurgeBlocker(otherDynamicContent, this, false);

                   try
                   {
                      if(otherDynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML))
                      {
                         DpsLog.v(DpsLogCategory.CONTENT_PROCESSING, "Other dynamicContent version %s has something downloaded. Checking for files to copy to new version. %s", otherDynamicContent.getLocalStorageId(), _dynamicContent.getLocalStorageId());
                         // The other version's manifest in memory is used if present; otherwise
                         // its own manifest.xml is parsed from its root.
                         DynamicContentManifestDescriptor priorDescriptor = otherDynamicContent.getManifest();
                         //no manifest loaded for the other version, so parse its manifest.xml
                         if(priorDescriptor == null)
                         {
                            String otherBasePath = otherDynamicContent.getRoot().getAbsolutePath();
                            DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest xml parse of old other version dynamicContent \"%s\" at path \"%s\"", otherDynamicContent.getId(), otherBasePath);
                            File otherManifestXmlFile = _fileUtils.createFile(otherBasePath + File.separatorChar + "manifest.xml");
                            InputStream isOtherManifestXml = _streamFactory.createFileInputStream(otherManifestXmlFile);
                            priorDescriptor = _dynamicContentManifestXmlReader.readManifestXml(isOtherManifestXml);
                         }

                         // The map is keyed by md5, so among prior resources with the same md5
                         // only the last one iterated is kept.
                         HashMap<String, Resource> priorResourceMap = new HashMap<String, Resource>();
                         for(Resource priorResource : priorDescriptor.resources.values())
                         {
                            priorResourceMap.put(priorResource.md5, priorResource);
                         }

                         int hrefSourceFrontTrim = otherDynamicContent.getManifestHref().length() - 1;
                         // Combining with |= keeps the flag true once any version copies a file.
                         wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(otherDynamicContent, priorResourceMap, hrefSourceFrontTrim, _dynamicContent, resources, hrefDestinationFrontTrim);
                      }
                   }
                   catch(Exception e)
                   {
                      DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to copy files from dynamicContent \"%s\"", otherDynamicContent.getId());
                   }
                   finally
                   {
                      _purgeManager.unregisterPurgeBlocker(otherDynamicContent, this, false, false);
                   }
                }

                if(wasFileCopied)
                {
                   // The size is recalculated only when at least one file was copied.
                   _purgeManager.updatePurgeableSize(_dynamicContent);
                }
             }
             else
             {
                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Couldn't find any other versions of the dynamicContent to copy files from: %s", _dynamicContent.getId());
             }
         }

         
         
         //HTML Article assume all files are shared
         if(manifest.isHtmlIndexType())
         {
            Collection<Resource> resources = manifest.resources.values();
            // This replaces any sharedResources set by the reader with every resource in the
            // manifest.
            manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
         }
         
         _dynamicContent.setManifest(_key, this, manifest);
         
         DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
         DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s",(DpsLog.getName(_dynamicContent)));

      }
   }

   @Override
   public String getThreadDescription()
   {
      // The content id serves as the thread description.
      return _dynamicContent.getId();
   }
}
