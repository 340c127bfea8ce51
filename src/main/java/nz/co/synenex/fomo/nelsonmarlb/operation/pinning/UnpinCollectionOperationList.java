/*
 * Builds the unpin steps for every version of a collection entity that the pin manager says can be
 * unpinned. getItems asks PinManager for those versions by the collection's entity id and skips
 * any whose pin state is NONE. Each remaining version becomes an item that always runs and submits
 * PinManager.unpinCollection for it. When the user started the request, versions still being
 * pinned are also reported to CollectionEvents as downloads the user cancelled.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

public class UnpinCollectionOperationList extends OperationList
{
    /**
     * Both injected fields must be filled before getItems runs, because it calls them directly.
     */
    @Inject CollectionEvents _collectionEvents;
    @Inject PinManager _pinManager;
    private final FilteredCollection _collection;
    private final boolean _isUserInitiated;

    public UnpinCollectionOperationList(FilteredCollection collection, boolean isUserInitiated)
    {
        _collection = collection;
        _isUserInitiated = isUserInitiated;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        Set<FilteredCollection> collections = _pinManager.getCollectionVersionsThatCanBeUnpinned(_collection.getEntityId());
        List<OperationListItem> listItems = new ArrayList<OperationListItem>();
        for (final FilteredCollection collection : collections) {
            // A collection that is not pinned has the 'NONE' pin state.
            if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                // The cancellation event is recorded here, while the list is built, not when the
                // unpin is submitted; a silent in-progress pin counts the same as a visible one.
                if (_isUserInitiated &&
                    (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
                     collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))) {
                    _collectionEvents.trackDownloadTerminatedByUserCancellation(collection);
                }

                listItems.add(new OperationListItem()
                {
                    @Override
                    public boolean needsToPerformOperation()
                    {
                        return true;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation()
                    throws Exception
                    {
                        return _pinManager.unpinCollection(collection);
                    }
                });
            }
        }

        DpsLog.d(DpsLogCategory.PINNING, "Creating an unpin operation list with %d items for entityId=%s",
            listItems.size(), _collection.getEntityId());
        // If every version is in the NONE state, or the pin manager returns none, this gives an
        // empty array with the count logged as 0.
        return listItems.toArray(new OperationListItem[listItems.size()]);
    }
}
