/*
 * Keeps a filtered view of another chunk list by wrapping each of its chunks in a
 * FilteredPagedChunk built with the shared visibility map. The wrappers are built lazily: the
 * first call that needs them walks the wrapped list once. After that, the constructor's
 * subscriptions keep the wrappers in step as the wrapped list adds, removes and merges chunks, and
 * each event is re-sent on this object's own signal with wrappers in place of the wrapped chunks.
 * The cache list and both id maps are guarded by the monitor of _filteredChunks. Loads and merges
 * are passed down to the wrapped list, and their results come back mapped by chunk id.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAtTarget;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

public class FilteredCollectionChunks implements IChunkList {
	// MEMBERS
	private final IChunkList _unfilteredList;
	/**
	 * Handed to every FilteredPagedChunk this class creates; the reference is passed on as it is.
	 */
	private final Map<String, Boolean> _visibilityMap;
	private final SignalFactory _signalFactory;

	// Mapping from the id's of unfiltered chunks to the corresponding
	// filtered chunks
	private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();

	// Mapping from the id's of filtered chunks to the corresponding
	// unfiltered chunks
	private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>();

	// CACHE
	private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();
	/**
	 * Set once the wrapped list has been walked and never reset, so later changes arrive only
	 * through the signal handlers.
	 */
	private boolean _hasFiltered = false;

	// SIGNALS
	private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
	private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
	private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

	// SIGNAL HANDLERS

	// Should only be called when the unfiltered collection adds a chunk.
	private Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
		@Override
		public void onDispatch(ISignalingPagedChunk data) {
			// Chunks already wrapped are skipped, so a repeated add from the wrapped list sends
			// nothing on this list's signal.
			if (!_filteredChunkIdMap.containsKey(data.getId()))
				_chunkAddedSignal.dispatch(addNewChunk(data));
		}
	};

	// Should only be called when the unfiltered collection removes a chunk.
	private Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
		@Override
		public void onDispatch(ISignalingPagedChunk data) {
			// Only tracked chunks get here, so removeChunk finds the wrapper and the dispatched
			// value is never null.
			if (_filteredChunkIdMap.containsKey(data.getId()))
				_chunkRemovedSignal.dispatch(removeChunk(data));
		}
	};

	// Should only be called when the unfiltered collection merges a chunk.
	private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
		@Override
		public void onDispatch(PropertyChange<IChunkList> data) {
			// Retrieve old and new values from the unfiltered collection
			// signal.
			ISignalingPagedChunk removedChunk = (ISignalingPagedChunk)data.getOldValue();
			ISignalingPagedChunk updatedChunk = (ISignalingPagedChunk)data.getNewValue();

			// Convert these PagedChunks to FilteredPagedChunks
			FilteredPagedChunk oldValue = getChunk(removedChunk);			
			// getChunk maps by id and gives null, with an error log, for a chunk that was never
			// wrapped, so either side of the merge event may be null.
			FilteredPagedChunk newValue = getChunk(updatedChunk);

			// The event is re-sent with this list as source and owner, so listeners see the
			// filtered list rather than the wrapped one.
			_chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(
					FilteredCollectionChunks.this, "chunkMerge", oldValue,
					newValue, FilteredCollectionChunks.this));
		}
	};

	// CONSTRUCTOR
	public FilteredCollectionChunks(IChunkList chunks,
			Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
		_unfilteredList = chunks;
		_visibilityMap = visibilityMap;
		_signalFactory = signalFactory;

		_chunkMergedSignal = signalFactory.createSignal();
		_chunkAddedSignal = signalFactory.createSignal();
		_chunkRemovedSignal = signalFactory.createSignal();
		
		// The signals are created above before subscribing, because a handler dispatches on them
		// as soon as the wrapped list fires.
		_unfilteredList.getChunkMergedSignal().add(_chunkMergedHandler);
		_unfilteredList.getChunkAddedSignal().add(_chunkAddedHandler);
		_unfilteredList.getChunkRemovedSignal().add(_chunkRemovedHandler);
	}

	// END CONSTRUCTOR

	// GENERAL
	private void filterChunks() {
		synchronized (_filteredChunks) {
			// Do we need to do anything?
			if (_hasFiltered)
				return;

			// The flag is set before the loop because addNewChunk calls back into filterChunks;
			// the monitor is reentrant, so without the early flag each call would start the walk
			// again and recurse without end.
			_hasFiltered = true;

			// filter existing chunks
			List<ISignalingPagedChunk> chunkList = _unfilteredList.getChunks();
			// Return values are ignored, so this first pass sends no add signals.
			for (ISignalingPagedChunk chunk : chunkList)
				addNewChunk(chunk);
		}
	}

	// END GENERAL

	private ISignalingPagedChunk addNewChunk(ISignalingPagedChunk chunk) {
		synchronized (_filteredChunks) {
			// Builds the cache first; if that first pass already wrapped this chunk, the else
			// branch logs and returns the existing wrapper instead of creating a second one.
			filterChunks();

			ISignalingPagedChunk result = null;

			if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
				// Each wrapper is appended, so _filteredChunks keeps the order in which chunks
				// were first seen.
				FilteredPagedChunk newChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
				result = newChunk;
				_filteredChunks.add(result);
				_filteredChunkIdMap.put(newChunk.getId(), newChunk);
				_unfilteredChunkIdMap.put(chunk.getId(), chunk);
			} else {
				DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
				result = _filteredChunkIdMap.get(chunk.getId());
			}

			return result;
		}
	}

	private ISignalingPagedChunk removeChunk(ISignalingPagedChunk chunk) {
		synchronized (_filteredChunks) {
			filterChunks();

			ISignalingPagedChunk result = null;

			if (_filteredChunkIdMap.containsKey(chunk.getId())) {
				result = _filteredChunkIdMap.get(chunk.getId());
				_filteredChunks.remove(result);
				_filteredChunkIdMap.remove(chunk.getId());
				_unfilteredChunkIdMap.remove(chunk.getId());
			} else {
				// A missing chunk is only logged and null is returned; the cache is left
				// unchanged.
				DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to remove a non-existent chunk in a FilteredCollection: %d", chunk.getId());
			}

			return result;
		}
	}

	/**
	 * Returns the live cache list, not a copy; both callers hold the _filteredChunks monitor while
	 * using it.
	 */
	private ArrayList<ISignalingPagedChunk> getChunksInternal() {
		filterChunks();
		return _filteredChunks;
	}

	// IChunkList METHODS
	@Override
	public List<ISignalingPagedChunk> getChunks() {
		// Return a copy of the chunks so that the caller cannot modify
		// this list directly.
		synchronized (_filteredChunks) {
			return new ArrayList<ISignalingPagedChunk>(getChunksInternal());
		}
	}

	@Override
	public ISignalingPagedChunk getLeadingChunk() {
		synchronized (_filteredChunks) {
			// Picks the first wrapper, in cache order, whose previous page is null; returns null
			// when the list is empty or every chunk has a previous page.
			for (ISignalingPagedChunk chunk : getChunksInternal())
				if (chunk.getPrevPage() == null)
					return chunk;
			return null;
		}
	}

	@Override
	public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
		// Exceptions from the wrapped list propagate unchanged; a null result below means no
		// wrapper carries the loaded chunk's id.
		ISignalingPagedChunk chunk = _unfilteredList.loadAt(loadAtTarget);
		filterChunks();
		
		ISignalingPagedChunk result = null;		
		
		if (_filteredChunkIdMap.containsKey(chunk.getId()))
			result = _filteredChunkIdMap.get(chunk.getId());
		else
			DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());		
		return result;
	}

	@Override
	public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {
		// Get the chunk
		ISignalingPagedChunk chunk = chunkUpdater.thisChunk;
		
		try {
			if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
				DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS,
						"Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
			}
			else {								
				// The wrapped list merges plain chunks, so the unfiltered record is reloaded from
				// the database by the same id, passed as a string key.
				PagedChunk unfilteredChunk = PagedChunk.getDao()
						.queryForId("" + chunk.getId());		
				// The caller's load option is carried over, and any resulting merge comes back
				// through _chunkMergedHandler, which re-sends it with wrappers.
				PagedChunkUpdater unfilteredChunkUpdater = new PagedChunkUpdater(unfilteredChunk, chunkUpdater.loadOption);

				// And merge with the unfiltered collection
				_unfilteredList.mergeChunkIfOverlapped(unfilteredChunkUpdater);
			}
		}
		catch (SQLException e) {
			// A database failure is only logged; no merge is attempted and nothing is thrown to
			// the caller.
			DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
		}
	}

	@Override
	public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
		return _chunkMergedSignal;
	}

	@Override
	public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
		return _chunkAddedSignal;
	}

	@Override
	public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
		return _chunkRemovedSignal;
	}

	// END IChunkList METHODS

	@Override
	public void handleUpdate(PagedChunkUpdater updater) {
		DpsLog.e(DpsLogCategory.CHUNKS, "FilteredCollectionChunks.handleUpdate is called but not implemented");
	}

	/**
	 * Shared id lookup for merge events; it builds the cache first so that a lookup made before
	 * any read still finds existing chunks.
	 */
	private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk) {
		filterChunks();
		FilteredPagedChunk result = null;

		if (_filteredChunkIdMap.containsKey(chunk.getId()))
			result = _filteredChunkIdMap.get(chunk.getId());
		else
			DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());		
		return result;
	}
}
