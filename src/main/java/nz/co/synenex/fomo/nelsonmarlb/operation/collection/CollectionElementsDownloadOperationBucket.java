/*
 * Bundles three download steps for one pinned collection into an operation bucket: the browse
 * page, the dynamic banners and the articles for the given collection element. getItems supplies
 * the steps as anonymous items. Each item decides whether it has work, then creates and starts its
 * operation through the injected factory. Only the articles operation is wired to
 * _progressHandler, so bucket progress comes from that operation alone. The collection id
 * describes the worker thread.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.collection;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

public class CollectionElementsDownloadOperationBucket extends OperationBucket
{
    @Inject
    OperationFactory _operationFactory;

    /**
     * Forwards each progress dispatch of the articles operation to updateProgress, casting that
     * operation's progress to OperationProgress.
     */
    private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>()
    {
        @Override
        public void onDispatch(Operation operation)
        {
            updateProgress((OperationProgress) operation.getProgress());
        }
    };
    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;

    public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection)
    {
        _collectionElement = collectionElement;
        _collection = collection;
    }

    @Override protected OperationBucketItem[] getItems()
    {
        // Reports no work once the collection marks its browse page part as downloaded; the
        // factory is given null as its second argument here.
        OperationBucketItem downloadBrowsePage = new OperationBucketItem()
        {
            @Override public boolean needsToPerformOperation()
            {
                return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
            }

            @Override public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
            {
                Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
                op.start();

                return op;
            }
        };
        // Always reports work to do, so banners are requested every time this item is asked.
        OperationBucketItem downloadDynamicBanners = new OperationBucketItem()
        {
            @Override public boolean needsToPerformOperation()
            {
                return true;
            }

            @Override public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
            {
                Operation op = _operationFactory.createPinCollectionDynamicBannersOperationList(_collection);
                op.start();

                return op;
            }
        };
        // Always reports work. This is the only item that subscribes _progressHandler, and it does
        // so before start, so dispatches raised once the operation runs reach the handler.
        OperationBucketItem downloadArticles = new OperationBucketItem()
        {
            @Override public boolean needsToPerformOperation()
            {
                return true;
            }

            @Override public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
            {
                Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
                op.getProgressSignal().add(_progressHandler);
                op.start();

                return op;
            }
        };

        // The items are returned in browse page, banners, articles order.
        return new OperationBucketItem[]{ downloadBrowsePage, downloadDynamicBanners, downloadArticles };
    }

    @Override protected FileListDownloadProgress getInitialDownloadProgress()
    {
        return null;
    }

    @Override protected void onOperationSuccess() {}

    @Override protected void onOperationFailure() {}

    @Override
    public String getThreadDescription()
    {
        return _collection.getId();
    }
}
