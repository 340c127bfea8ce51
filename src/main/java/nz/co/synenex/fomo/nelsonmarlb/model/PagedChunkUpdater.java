/*
 * Plain holder describing one update to a paged chunk: the chunk, the load option, any
 * neighbouring chunks merged into it and the elements added.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

public class PagedChunkUpdater {
	public ISignalingPagedChunk prevChunkMerged;
	public ISignalingPagedChunk nextChunkMerged;
	public ISignalingPagedChunk thisChunk;
	public List<CollectionElement> elementsAdded;
	public ISignalingPagedChunk.LoadMoreOption loadOption;
	
	/**
	 * The merged neighbours and elementsAdded start as null, and callers fill them in.
	 */
	public PagedChunkUpdater(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
		loadOption = option;
		thisChunk = chunk;
		prevChunkMerged = null;
		nextChunkMerged = null;
		elementsAdded = null;
	}
}
