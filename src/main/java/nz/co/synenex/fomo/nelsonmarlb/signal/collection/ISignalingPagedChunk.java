/*
 * Contract for a paged collection of CollectionElement values. Loading is driven by loadMore with
 * an INIT, PREV or NEXT option, and a signal reports added elements. The collection gives separate
 * counts for its total, current and viewable elements, and exposes previous and next page values
 * as strings.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal.collection;

import java.util.LinkedList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.model.ChunkElementsAddedData;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwner;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

public interface ISignalingPagedChunk extends OperationOwner
{
	public enum LoadMoreOption
	{
		INIT, PREV, NEXT
	}

	int getId();

	boolean isEmpty();

	int totalSize();

	int currentSize();

	int pageSize();

	int currentViewableSize();

	boolean isComplete();

	List<CollectionElement> getElementsClone();

	LinkedList<CollectionElement> getViewableElements();

	LinkedList<CollectionElement> getElements();

	CollectionElement getViewableElement(int index);

	Signal<ChunkElementsAddedData> getElementsAddedSignal();

	/**
	 * Declares DistributionException, so every caller must handle a failed load.
	 */
	void loadMore(ModificationKey _modificationKey, LoadMoreOption option)
			throws DistributionException;

	String getPrevPage();

	String getNextPage();
}
