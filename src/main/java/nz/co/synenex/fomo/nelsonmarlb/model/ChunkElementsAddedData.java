/*
 * Carries a paged chunk, the collection elements just added to it and whether they went onto its
 * front or its back; all three fields are final and set once by the constructor.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

public class ChunkElementsAddedData
{
    public final ISignalingPagedChunk chunk;
    public final List<CollectionElement> elementsAdded;
    public final LocationAdded locationAdded;

    public ChunkElementsAddedData(ISignalingPagedChunk chunk, List<CollectionElement> elementsAdded, LocationAdded locationAdded)
    {
        this.chunk = chunk;
        this.elementsAdded = elementsAdded;
        this.locationAdded = locationAdded;
    }

    public static enum LocationAdded { FRONT, BACK }
}
