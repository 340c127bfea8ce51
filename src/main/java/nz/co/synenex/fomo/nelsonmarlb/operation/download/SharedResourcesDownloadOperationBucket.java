/*
 * Groups the install of several shared resources for one dynamic content in a collection as an
 * OperationBucket. getItems makes one item per resource, in list order. An item is needed only
 * while its resource is not installed; when submitted, it asks the injected OperationFactory for a
 * SharedResourceDownloadOperationList for that resource and starts it. The bucket reports no
 * initial progress, and its success and failure hooks do nothing.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;

public class SharedResourcesDownloadOperationBucket extends OperationBucket {

    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final List<SharedResource> _sharedResources;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourcesDownloadOperationBucket(Collection collection, DynamicContent dynamicContent,
            List<SharedResource> sharedResources, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResources = sharedResources;
        _progressListener = progressListener;
    }

    @Override
    protected OperationBucketItem[] getItems() {

        List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
        // An empty list gives an empty array, and a resource listed twice gets two items. The loop
        // variable is final so that each anonymous item keeps its own resource.
        for (final SharedResource sharedResource : _sharedResources) {
            itemList.add(new OperationBucketItem() {

                @Override
                public boolean needsToPerformOperation() {
                    return !sharedResource.isInstalled();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener)
                        throws Exception {
                    Operation operation = _operationFactory.createSharedResourceDownloadOperationList(_collection,
                            _dynamicContent, sharedResource, _progressListener);
                    // Started before it is returned, so the bucket receives an operation that is
                    // already running.
                    operation.start();
                    return operation;
                }
            });
        }

        // Copies the list into an array of the same size and order.
        OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = itemList.get(i);
        }
        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        return null;
    }

    @Override
    protected void onOperationSuccess () {
    }

    @Override
    protected void onOperationFailure () {
    }

    @Override
    public String getThreadDescription() {
        // Threads are labelled with the dynamic content id, not with a resource id.
        return _dynamicContent.getId();
    }

    @Inject
    OperationFactory _operationFactory;
}
