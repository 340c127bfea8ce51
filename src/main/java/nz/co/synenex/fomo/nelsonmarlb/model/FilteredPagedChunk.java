/*
 * Wraps another paged chunk and exposes only the elements whose entity id is not mapped to false
 * in a visibility map, keeping a filtered list plus a sublist of its viewable elements. The
 * wrapped chunk's current elements are copied in once, behind a guard, during construction. Later
 * additions arrive through a handler on the wrapped chunk's added signal, are filtered at the
 * front or back, and are re-dispatched on this chunk's own signal carrying only the kept elements.
 * Paging, loading, operation and key calls pass straight through to the wrapped chunk. Code that
 * takes both list locks takes them in the same order: the filtered list, then the viewable list.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

public class FilteredPagedChunk implements ISignalingPagedChunk {
    /**
     * Set inside both locks, so the wrapped chunk's initial elements are added at most once even
     * if several public methods call filterChunk at the same time.
     */
    private boolean _hasFiltered = false;
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<>();
    /**
     * Holds the elements of the filtered list whose isViewable is true, in the same relative
     * order.
     */
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<>();

    private final ISignalingPagedChunk _unfilteredChunk;
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;

    /**
     * Holds both locks across filtering and dispatch, so this chunk's listeners run with the lists
     * already updated and while the locks are still held.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            synchronized(_filteredElements) {
                synchronized (_filteredViewableElements) {
                    _elementsAddedSignal.dispatch(addElements(data));
                }
            }
        }
    };

    public FilteredPagedChunk(ISignalingPagedChunk chunk, Map<String, Boolean> visibilityMap,
                              SignalFactory signalFactory) {
        _unfilteredChunk = chunk;
        _visibilityMap = visibilityMap;
        _elementsAddedSignal = signalFactory.createSignal();

        // The current elements are filtered before the handler is registered, so elements added
        // to the wrapped chunk afterwards are seen only by this handler.
        filterChunk();
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
    }

    // Filters the unfiltered chunk's current elements on the first call.
    private void filterChunk() {
        synchronized(_filteredElements) {
            synchronized (_filteredViewableElements) {
                if (!_hasFiltered) {
                    _hasFiltered = true;
                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }
    }

    /**
     * Builds the event for this chunk's listeners with the same location but this chunk as source
     * and only the elements that passed the filter; if none passed, an event with an empty list is
     * still dispatched.
     */
    private ChunkElementsAddedData addElements(final ChunkElementsAddedData addedData) {
        List<CollectionElement> filteredElements;
        if (addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT) {
            filteredElements = addElementsToFront(addedData.elementsAdded);
        } else {
            filteredElements = addElementsToBack(addedData.elementsAdded);
        }
        return new ChunkElementsAddedData(this, filteredElements, addedData.locationAdded);
    }

    private List<CollectionElement> addElementsToFront(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<>();
        // Walks backwards and inserts each kept element at index 0, so the kept elements end up in
        // front in their original order: adding [a, b, c] with b hidden in front of [x] gives [a,
        // c, x].
        for (int i = elements.size() - 1; i >= 0; i--) {
            CollectionElement element = elements.get(i);
            String entityId = element.getContentElement().getEntityId();
            // An element is kept when there is no map, when its entity id is absent from it, or
            // when it maps to true; only an explicit false hides it.
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) ||
                    _visibilityMap.get(entityId)) {
                filteredElements.add(0, element);
                _filteredElements.add(0, element);
                if (element.isViewable()) {
                    _filteredViewableElements.add(0, element);
                }
            }
        }

        return filteredElements;
    }

    /**
     * Appends the kept elements in the order given, applying the same visibility rule as
     * addElementsToFront.
     */
    private List<CollectionElement> addElementsToBack(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<>();
        for (CollectionElement element : elements) {
            String entityId = element.getContentElement().getEntityId();
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) ||
                    _visibilityMap.get(entityId)) {
                filteredElements.add(element);
                _filteredElements.add(element);
                if (element.isViewable()) {
                    _filteredViewableElements.add(element);
                }
            }
        }

        return filteredElements;
    }

    @Override
    public boolean isEmpty() {
        // Reports on the wrapped chunk, so it can be false even when every element has been
        // filtered out.
        return _unfilteredChunk.isEmpty();
    }

    @Override
    public boolean isComplete() {
        return _unfilteredChunk.isComplete();
    }

    @Override
    public int totalSize() {
        filterChunk();
        int size;
        // Once the wrapped chunk is complete, the filtered count is exact; before that, the
        // wrapped chunk's total is returned, and that total includes hidden elements.
        if (isComplete()) {
            synchronized(_filteredElements) {
                size = _filteredElements.size();
            }
        } else {
            size = _unfilteredChunk.totalSize();
        }
        return size;
    }

    @Override
    public int pageSize() {
        return _unfilteredChunk.pageSize();
    }

    @Override
    public int currentSize() {
        filterChunk();
        synchronized(_filteredElements) {
            return _filteredElements.size();
        }
    }

    @Override
    public int currentViewableSize() {
        filterChunk();
        synchronized(_filteredViewableElements) {
            return _filteredViewableElements.size();
        }
    }

    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option)
            throws DistributionException {
        // Elements loaded here reach this chunk only through the added-signal handler, which
        // filters them before re-dispatching.
        _unfilteredChunk.loadMore(key, option);
    }

    @Override
    public int getId() {
        return _unfilteredChunk.getId();
    }

    @Override
    public CollectionElement getViewableElement(int index) {
        filterChunk();
        // The index counts filtered viewable elements only, and an out-of-range index makes the
        // LinkedList throw IndexOutOfBoundsException.
        return _filteredViewableElements.get(index);
    }

    @Override
    public LinkedList<CollectionElement> getElements() {
        filterChunk();
        synchronized(_filteredElements) {
            // The copy is taken under the lock, so callers can iterate it while the handler adds
            // elements.
            return new LinkedList<>(_filteredElements);
        }
    }

    @Override
    public List<CollectionElement> getElementsClone() {
        // getElements already returns a copy.
        return getElements();
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        filterChunk();
        synchronized(_filteredViewableElements) {
            return new LinkedList<>(_filteredViewableElements);
        }
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public String getPrevPage() {
        return _unfilteredChunk.getPrevPage();
    }

    @Override
    public String getNextPage() {
        return _unfilteredChunk.getNextPage();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _unfilteredChunk.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _unfilteredChunk.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _unfilteredChunk.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _unfilteredChunk.validateKey(key);
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ":" + hashCode() +
                ", unfilteredChunk=" + _unfilteredChunk +
                "]";
    }
}
