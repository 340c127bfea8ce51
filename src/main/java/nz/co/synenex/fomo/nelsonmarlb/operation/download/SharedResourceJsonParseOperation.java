/*
 * Reads the shared resource's downloaded manifest.json into a ManifestJsonDescriptor and stores it
 * on the resource. The file path is the resource root's absolute path plus manifest.json, so the
 * JSON download has to have saved the file there first. Work happens only while no descriptor is
 * held, so running it again does nothing, and it can be neither cancelled nor paused.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.File;
import java.io.InputStream;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {

    private final SharedResource _sharedResource;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public SharedResourceJsonParseOperation(SharedResource sharedResource, FileUtils fileUtils,
            StreamFactory streamFactory, ManifestJsonReader manifestJsonReader) {

        super(true);

        this._isCancelable = false;
        this._isPausable = false;

        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable {

        // Repeats the list's needs check, so a descriptor that is already set is left as it is.
        if (_sharedResource.getManifestJson() == null) {
            String basePath = _sharedResource.getRoot().getAbsolutePath();

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s",
                    _sharedResource.getId(), basePath);

            // Same file name the JSON download writes; nothing here catches errors, so a failure
            // to open or read the file leaves doWork with the exception.
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
            // Set only after reading succeeds, so a failed parse leaves the descriptor null and
            // the parse step is still needed.
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s",
                    _sharedResource.getId(), basePath);
        }
    }

    @Override
    public String getThreadDescription() {
        // Threads are labelled with the shared resource id.
        return _sharedResource.getId();
    }
}
