/*
 * Declares an ordered group of paged chunks: listing them, merging overlapping ones or applying
 * updates through an updater, loading at a target, and signals for chunks added, removed or
 * merged.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAtTarget;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

public interface IChunkList {
    List<ISignalingPagedChunk> getChunks();
    void mergeChunkIfOverlapped(PagedChunkUpdater updater);
    void handleUpdate(PagedChunkUpdater updater);
    ISignalingPagedChunk getLeadingChunk();
    /**
     * Declares Throwable, so callers must catch or rethrow any failure.
     */
    ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable;
    Signal<ISignalingPagedChunk> getChunkAddedSignal();
    Signal<ISignalingPagedChunk> getChunkRemovedSignal();
    Signal<PropertyChange<IChunkList>> getChunkMergedSignal();
}
