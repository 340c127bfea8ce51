/*
 * Refreshes a search collection. The collection dependency update runs first, and then a result
 * count of zero or less becomes a no-results error that stops the refresh before anything is
 * saved. Otherwise the descriptor is marked as a search and given the local collection's keyword
 * and self href before the base operation applies it.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.refresh;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.ModelObjectException;

public class SearchRefreshOperation extends CollectionRefreshOperation
{
	private final Collection _collection;
	private SearchEvents _searchEvents;
	private CollectionEvents _collectionEvents;

	/**
	 * Initializes a new instance of the {@link SearchRefreshOperation} class.
	 * @param collection - the search collection
	 * @param searchEvents - the search analytics events
	 * @param collectionEvents - the collection analytics events
	 */
	public SearchRefreshOperation (Collection collection,SearchEvents searchEvents,CollectionEvents collectionEvents)
	{
		super (collection);
		_collection = collection;
		_searchEvents = searchEvents;
		_collectionEvents = collectionEvents;
	}
	
	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		// Dependencies are updated even when the search turns out empty, because the count is
		// checked only after this call.
		super.processDependencies(newDesc);
        CollectionDescriptor cd = (CollectionDescriptor)newDesc;
        // A total of zero or a negative total is treated as no results.
        if(cd.elements.totalNumberOfItems <= 0){
            _searchEvents.trackEmptySearchViewResults();
            _collectionEvents.clearCachedCollectionMetrics();
            // Analytics are recorded and cached collection metrics are cleared before the throw.
            // The exception then propagates out of doWork, so the descriptor is never applied or
            // persisted.
            throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS,"Elements list contain zero results",null);
        }
		((CollectionDescriptor)newDesc).isSearch = true;
		((CollectionDescriptor)newDesc).searchKeyword = _collection.getSearchKeyword();
		((CollectionDescriptor)newDesc).selfHref = _collection.getSelfHref();
	}
	
}
