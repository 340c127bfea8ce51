/*
 * Asks a paged chunk to load more elements with a given option, running that request as an
 * operation.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.collection;

import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void>
{
    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
    {
        super(true);
        _elements = elements;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // _key is inherited from Operation and is passed through to the chunk together with the
        // option.
        _elements.loadMore(_key, _option);
    }
}
