/*
 * Downloads and prepares one dynamic content item as an ordered list of three steps: fetch its
 * manifest XML, parse that manifest, then download and parse the content itself with the caller's
 * progress listener. Each step checks the content's current state before running, so steps that
 * are already done are skipped. In prefetch mode the last step never runs, so only the manifest
 * work is done. cancel, pause and resume log the content's class name and id, then defer to
 * OperationList.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.IOException;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

public class DynamicContentDownloadAndParseOperationList extends
        OperationList
{
    private final CollectionElement _collectionElement;
    private final DynamicContent    _dynamicContent;
    private final String            _dynamicCardClass;
    private final String            _dynamicContentId;
    private final boolean           _isPrefetch;
    private final OperationFactory  _operationFactory;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public DynamicContentDownloadAndParseOperationList(
            DynamicContent dynamicContent, CollectionElement collectionElement,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            boolean isPrefetch, OperationFactory operationFactory)
    {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        // The simple name of the concrete content type, for example Article for an Article
        // instance. It is captured once, here, for the log messages.
        _dynamicCardClass = dynamicContent.getClass().getSimpleName();
        _dynamicContentId = dynamicContent.getId();
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
        _operationFactory = operationFactory;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationList.OperationListItem manifestDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Skipped once the manifest XML part has been downloaded.
                return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws IOException, Operation.DoubleStartException
            {
                Operation operation = _operationFactory
                        .createManifestXmlDownload(_dynamicContent,
                                _collectionElement.getCollection());

                operation.start();

                return operation;
            }
        };

        OperationList.OperationListItem manifestParse = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Parsing is needed only when no manifest has been parsed yet and the content is
                // not a legacy-folio Article. For example, a legacy-folio Article with a null
                // manifest skips this step.
                return (_dynamicContent.getManifest() == null &&
                        !(_dynamicContent instanceof Article && ((Article) _dynamicContent)
                                .isLegacyFolioFormat()));
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws Operation.DoubleStartException
            {
                Operation operation = _operationFactory
                        .createManifestXmlParse(_dynamicContent);

                operation.start();

                return operation;
            }
        };

        OperationList.OperationListItem articleDownloadAndParse = new OperationListItem()
        {

            @Override
            public boolean needsToPerformOperation()
            {
                // Never runs when prefetching. Otherwise it runs if the pre-downloaded assets part
                // is missing or the content is not parsed.
                return (!_isPrefetch && (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS)
                        || !_dynamicContent.isParsed()));
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws IOException, Operation.DoubleStartException
            {
                Operation operation = _operationFactory
                        .createDynamicContentDownloadAndParse(_dynamicContent,
                                _collectionElement.getCollection(), _progressListener);

                // The caller's progress listener goes only to this step, not to the two manifest
                // steps.
                operation.start();

                return operation;
            }
        };

        // The items are listed as manifest download, manifest parse, then content download and
        // parse. Each item's own check decides whether it runs.
        return new OperationListItem[] {
                manifestDownload, manifestParse, articleDownloadAndParse
        };
    }

    @Override
    public boolean cancel()
    {
        // Logs at verbose level, then returns whatever the superclass cancel returns.
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                "Cancelling download and parse OperationList for %s: %s",
                _dynamicCardClass, _dynamicContentId);

        return super.cancel();
    }

    @Override
    public boolean pause()
    {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                "Pausing download and parse OperationList for %s: %s",
                _dynamicCardClass, _dynamicContentId);

        // Like cancel, the result comes entirely from OperationList.
        return super.pause();
    }

    @Override
    public boolean resume()
    {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                "Resuming download and parse OperationList for %s: %s",
                _dynamicCardClass, _dynamicContentId);

        return super.resume();
    }

    @Override
    public String getThreadDescription()
    {
        // Labels the thread with the content id, the same value stored in _dynamicContentId.
        return _dynamicContent.getId();
    }

}
