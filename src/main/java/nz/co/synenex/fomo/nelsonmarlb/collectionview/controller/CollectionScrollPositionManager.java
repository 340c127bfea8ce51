package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ChunkElementsAddedData;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.IChunkList;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

/**
 * Keeps one scroll position for a collection element and follows its chunk, so the focused element
 * stays focused when chunks merge or grow. In PINNING mode it only mirrors the element's own
 * scroll position, and the setters throw.
 */
public class CollectionScrollPositionManager {

  private final CollectionElement _collectionElement;
  private final ScrollPositionManagerMode _managerMode;
  private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;
  private CollectionScrollPosition _scrollPosition = null;
  /**
   * When the chunk holding the current position is merged into a new chunk, the elements-added
   * listener moves to the new chunk. Without this, growth of the merged chunk would go unseen and
   * the position would go stale.
   */
  private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler =
      new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> change) {
          final ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
          final ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
          synchronized (CollectionScrollPositionManager.this) {
            final CollectionScrollPosition oldPosition = _scrollPosition;
            // Only the chunk currently being tracked is re-subscribed. Merges of other chunks
            // leave the listener where it is.
            if (oldPosition.getChunk() == oldChunk) {
              oldPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
              newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
              _scrollPosition =
                  getUpdatedScrollPositionWithFocusEntityName(oldPosition, newChunk,
                      new ArrayList<CollectionElement>(newChunk.getViewableElements()));
            }
          }
        }

      };
  private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler =
      new Signal.Handler<ChunkElementsAddedData>() {

        @Override
        public void onDispatch(ChunkElementsAddedData data) {
          CollectionScrollPosition oldPosition;
          final CollectionScrollPosition newPosition;

          // This locks on the instance, like the other handlers and setters.
          synchronized (CollectionScrollPositionManager.this) {
            oldPosition = _scrollPosition;

            // The new elements can shift indexes, so the focus index is found again by the focused
            // element's name within a snapshot copy of the viewable elements.
            _scrollPosition =
                getUpdatedScrollPositionWithFocusEntityName(oldPosition, data.chunk,
                    new ArrayList<CollectionElement>(data.chunk
                        .getViewableElements()));
            newPosition = _scrollPosition;
          }

          DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
              "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.",
              oldPosition, newPosition);
          // The signal is dispatched outside the lock, so listeners run without holding it.
          _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
              CollectionScrollPositionManager.this, "scrollPosition",
              oldPosition, newPosition, new NavigationController.ScrollDescriptor(
                  CollectionScrollPositionManager.this, false)));
        }

      };

  /**
   * Used only in PINNING mode. It copies scroll positions set on the collection element into this
   * manager.
   */
  private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler =
      new Signal.Handler<List<PropertyChange<CollectionElement>>>() {

        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
          for (PropertyChange<CollectionElement> change : changes) {
            if ("scrollPosition".equals(change.getPropertyName())) {
              CollectionScrollPosition newPosition = (CollectionScrollPosition) change.getNewValue();

              // A position with no viewable elements ends processing of the whole change list, not
              // just this entry.
              if (newPosition.getViewableElements() == null) {
                return;
              }
              // There is a new scroll position
              final CollectionScrollPosition oldPosition;
              synchronized (CollectionScrollPositionManager.this) {
                oldPosition = _scrollPosition;
                _scrollPosition = newPosition;
              }

              _scrollChangedSignal
                  .dispatch(new PropertyChange<CollectionScrollPositionManager>(
                      CollectionScrollPositionManager.this, "scrollPosition",
                      oldPosition, newPosition, new NavigationController.ScrollDescriptor(
                          CollectionScrollPositionManager.this, false)));
            }
          }

        }

      };

  /**
   * COLLECTION_FRAGMENT owns the position and writes it to the element. PINNING follows the
   * element and is read-only here.
   */
  static public enum ScrollPositionManagerMode {
    COLLECTION_FRAGMENT,
    PINNING
  }

  /**
   * This is a process-wide flag that lets one construction skip the reset after a rotation. That
   * construction clears the flag, so the skip happens only once.
   */
  static public boolean IS_ROTATING = false;

  public CollectionScrollPositionManager(CollectionElement collectionElement,
      Collection collection, ScrollPositionManagerMode mode,
      SignalFactory signalFactory, boolean isDirectOpenTo) {

    _collectionElement = collectionElement;
    _managerMode = mode;
    _scrollChangedSignal =
        signalFactory.<PropertyChange<CollectionScrollPositionManager>> createSignal();

    IChunkList chunks = collection.getChunks();

    // Subscribes before the position exists. A merge dispatched before the assignment below would
    // meet a null _scrollPosition.
    chunks.getChunkMergedSignal().add(_chunkMergedHandler);

    ISignalingPagedChunk initialChunk = null;
    List<CollectionElement> viewableElements = null;
    int focusIndex = 0;
    String focusEntityName = null;
    if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
      // We only look to pre-set the content name if the
      // collection element scroll position is a CollectionScrollPosition
      // It is
      // possible for the collection element to have an empty
      // IntervalScrollPosition
      // which we shouldn't use to look up values.
      focusEntityName =
          ((CollectionScrollPosition) _collectionElement.getScrollPosition())
              .getFocusEntityName();
    }

    // On a reset reading position, or when the element has no collection, every element's saved
    // scroll position is cleared, unless this construction follows a rotation.
    if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT
        && (Collection.ReadingPosition.RESET.equals(collection
            .getReadingPosition())
        || _collectionElement.getCollection() == null)) {
      // Reset the scroll position if it's been requested
      if (!CollectionScrollPositionManager.IS_ROTATING) {
        // We need to process all the elements and set the scroll
        // position on each.
        for (ISignalingPagedChunk chunk : chunks.getChunks()) {
          // Iterates over a clone, so resetting an element cannot disturb the chunk's own list
          // while it is being walked.
          for (CollectionElement ce : chunk.getElementsClone()) {
            ce.resetScrollPosition();
          }
        }
      } else {
        CollectionScrollPositionManager.IS_ROTATING = false;
      }

      // If this is not a top level collection, the collection
      // opens to the content view and it was not opened directly,
      // we start from the beginning...
      // Otherwise we leave the content name set as is
      if (!collectionElement.isTopLevelCollection()
          && collection != null
          && collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW && !isDirectOpenTo) {
        // The focus name is dropped only in this case, so the search below fails and the position
        // starts at the leading chunk.
        focusEntityName = null;
      }
      // Otherwise take from the current scroll position
    }

    // Load the scroll position from the last state.
    if (focusEntityName != null) {
      // The first chunk whose viewable elements contain the saved name wins. The labelled break
      // stops both loops at once.
      FindRestoreElement: for (ISignalingPagedChunk chunk : chunks
          .getChunks()) {
        // Get the relative index from the content element id
        List<CollectionElement> elements =
            new ArrayList<CollectionElement>(chunk.getViewableElements());
        for (int i = 0; i < elements.size(); i++) {
          if (focusEntityName
              .equals(elements.get(i).getContentElement().getName())) {
            initialChunk = chunk;
            viewableElements = elements;
            focusIndex = i;
            break FindRestoreElement;
          }
        }
      }
    }

    // If no saved name was found, the position starts at index 0 of the leading chunk. The name is
    // taken from that chunk's first element when it has one, and stays null when it is empty.
    if (initialChunk == null) {
      DpsLog
          .d(
              DpsLogCategory.VIEW_CONTROLLER,
              "Setting scroll position to beginning for content name %s and collection %s",
              focusEntityName, collection.getId());
      // Set the initial chunk to the beginning
      initialChunk = collection.getLeadingChunk();
      viewableElements = new ArrayList<CollectionElement>(initialChunk.getViewableElements());
      focusIndex = 0;

      if (initialChunk.currentViewableSize() > 0) {
        focusEntityName =
            initialChunk.getViewableElement(0).getContentElement().getName();
      }
    }

    // This subscribes to the chunk the position uses, so growth of that chunk updates the
    // position.
    initialChunk.getElementsAddedSignal().add(_elementsAddedHandler);

    _scrollPosition = new CollectionScrollPosition(focusIndex, focusIndex, focusIndex,
        focusEntityName, initialChunk, viewableElements);

    // The chunk may have gained elements since the snapshot was copied. If so, the focus index is
    // recalculated against a fresh copy.
    if (initialChunk.getViewableElements().size() > viewableElements.size()) {
      _scrollPosition =
          getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, initialChunk,
              new ArrayList<CollectionElement>(initialChunk.getViewableElements()));
    }

    if (_managerMode == ScrollPositionManagerMode.PINNING) {
      _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
    } else {
      // In fragment mode, the starting position is written to the element and persisted.
      _collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(
          CollectionScrollPositionManager.this, false),
          false);
      _collectionElement.backgroundPersist();
    }

  }

  /**
   * Sets the scroll position based on the new view window indexes supplied by
   * the scroller
   * 
   * @param newPosition the new scroll position
   */
  public void setScrollPosition(CollectionScrollPosition newPosition,
      final NavigationController.ScrollDescriptor scrollDescriptor, boolean forceSignalDispatch,
      boolean forceSetToNewScrollPosition) {
    final CollectionScrollPosition oldPosition;

    if (_managerMode == ScrollPositionManagerMode.PINNING) {
      throw new IllegalStateException(
          "Setting the scroll position is unsupported when in pinning mode.");
    }

    boolean indexChanged = false;
    synchronized (this) {
      oldPosition = _scrollPosition;
      // A position built from a different list instance than the current one is rebased by focus
      // name onto the current chunk and list. The lists are compared by reference, not by
      // contents.
      if (!forceSetToNewScrollPosition
          && oldPosition.getViewableElements() != newPosition.getViewableElements()) {
        DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
            "Attempted to set a scroll position using an old set of viewable elements.");
        newPosition =
            getUpdatedScrollPositionWithFocusEntityName(newPosition, oldPosition.getChunk(),
                oldPosition.getViewableElements());
      }

      // The element has a new view window current index
      if (!oldPosition.equals(newPosition) || forceSetToNewScrollPosition) {
        // Only a change in the index window counts as a change
        if (!oldPosition.equalsIntervalIndexWindow(newPosition)) {
          indexChanged = true;
        }
        _scrollPosition = newPosition;
      }
    }

    if (indexChanged || forceSignalDispatch || forceSetToNewScrollPosition) {
      // The element and listeners are updated outside the lock.
      _collectionElement.setScrollPosition(newPosition, null, forceSignalDispatch);

      _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this,
          "scrollPosition", oldPosition, _scrollPosition, scrollDescriptor));
    }
  }

  /**
   * Returns the current scroll position.
   */
  public synchronized CollectionScrollPosition getScrollPosition() {
    return _scrollPosition;
  }

  /**
   * Scrolls to the named element on behalf of the scroller when the scroller
   * cannot.
   * 
   * This generally performs the required operation so that the restore methods
   * for the scrollers will work correctly.
   * 
   * @param contentId the name of the content element to scroll to
   */
  void setScrollPosition(final String contentId,
      final NavigationController.ScrollDescriptor scrollDescriptor) {
    if (_managerMode == ScrollPositionManagerMode.PINNING) {
      throw new IllegalStateException(
          "Setting the scroll position is unsupported when in pinning mode.");
    }

    final CollectionScrollPosition oldPosition;
    final CollectionScrollPosition newPosition;
    synchronized (this) {
      oldPosition = _scrollPosition;

      // Looks up the element by name in the current snapshot. An unknown name is logged and
      // ignores the request.
      int elementIndex = oldPosition.getViewablePosition(contentId);
      if (elementIndex != -1) {
        _scrollPosition =
            new CollectionScrollPosition(elementIndex, elementIndex, elementIndex,
                contentId, oldPosition.getChunk(), oldPosition.getViewableElements());

      } else {
        DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
            "Failed to scroll to element. Element not found %s", contentId);
        return;
      }
      newPosition = _scrollPosition;
    }

    // The element has a new view window current index
    if (oldPosition != newPosition) {
      _collectionElement.setScrollPosition(newPosition, null, false);

      _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this,
          "scrollPosition", oldPosition, newPosition, scrollDescriptor));
    }
  }

  /**
   * Scrolls to the given element on behalf of the scroller when the scroller
   * cannot.
   * 
   * This generally performs the required operation so that the restore methods
   * for the scrollers will work correctly.
   * 
   * @param element the collection element to scroll to
   */
  public void setScrollPosition(final CollectionElement element,
                                final NavigationController.ScrollDescriptor scrollDescriptor,
                                final boolean forceSignalDispatch) {
    if (_managerMode == ScrollPositionManagerMode.PINNING) {
      throw new IllegalStateException(
          "Setting the scroll position is unsupported when in pinning mode.");
    }

    final String contentElementName = element.getContentElement().getName();
    // An element without a name is positioned by its own index. A named element goes through the
    // name lookup instead.
    if (contentElementName == null) {
      int index = element.getIndex();
      final CollectionScrollPosition scrollPosition;
      synchronized (this) {
        final CollectionScrollPosition oldPosition = _scrollPosition;

        scrollPosition =
            new CollectionScrollPosition(index, index, index, null,
                oldPosition.getChunk(), oldPosition.getViewableElements());
      }

      setScrollPosition(scrollPosition, scrollDescriptor, forceSignalDispatch, false);

    } else {
      setScrollPosition(contentElementName, scrollDescriptor);
    }
  }

  public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
    return _scrollChangedSignal;
  }

  /**
   * Rebuilds the position on a new element list around the same focused name and keeps the
   * window's width on each side. For example, left 3, focus 5 and right 8, with the name now at
   * 10, gives 8, 10 and 13. A missing name gives 0, 0, 0 with a null name. The edges are not
   * clamped, so they can fall outside the list.
   */
  protected CollectionScrollPosition
      getUpdatedScrollPositionWithFocusEntityName(
          final CollectionScrollPosition previousPosition,
          final ISignalingPagedChunk newChunk,
          final List<CollectionElement> newViewableElements) {
    final String focusEntityName = previousPosition.getFocusEntityName();
    if (focusEntityName == null) {
      // Previous scroll did not contain a content element name.
      DpsLog
          .w(DpsLogCategory.VIEW_CONTROLLER,
              "Previous scroll position did not contain a content element id. Resetting scroll position.");
      return new CollectionScrollPosition(0, 0, 0, null, newChunk,
          newViewableElements);
    } else {
      final int elementIndex =
          getViewablePosition(focusEntityName, newViewableElements);
      if (elementIndex < 0 || elementIndex >= newViewableElements.size()) {
        DpsLog
            .w(DpsLogCategory.VIEW_CONTROLLER,
                "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
        return new CollectionScrollPosition(
            0, 0, 0, null, newChunk, newViewableElements);
      } else {

        final int left = previousPosition.getFocusIndex() - previousPosition.getLeftIndex();
        final int right = previousPosition.getRightIndex() - previousPosition.getFocusIndex();

        return new CollectionScrollPosition(elementIndex - left, elementIndex + right,
            elementIndex, previousPosition.getFocusEntityName(), newChunk, newViewableElements);
      }
    }
  }

  /**
   * Returns the index of the first element with the given name, or -1 if none matches. Elements
   * without a name never match.
   */
  protected int getViewablePosition(String contentId,
      List<CollectionElement> viewables) {
    int pos = 0;
    for (CollectionElement cm : viewables) {
      final String name = cm.getContentElement().getName();
      if (name != null && name.equals(contentId)) {
        return pos;
      }
      pos++;
    }
    return -1;
  }

  /**
   * Removes the listeners so that neither the chunk list, the current chunk nor the element keeps
   * calling this manager.
   */
  synchronized public void onDestroy() {
    ((Collection) _collectionElement.getContentElement()).getChunks()
        .getChunkMergedSignal().remove(_chunkMergedHandler);
    _scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
    if (_managerMode == ScrollPositionManagerMode.PINNING) {
      _collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
    }
  }

}
