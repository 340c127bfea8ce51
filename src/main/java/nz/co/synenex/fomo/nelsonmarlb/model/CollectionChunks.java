/*
 * Keeps the loaded pages (chunks) of one collection's elements in a list sorted by each chunk's
 * first sort value. Saved chunks are loaded from the database on first access, and new ones are
 * added from server responses or locally stored content. loadAt finds or builds a chunk for a
 * target, while mergeChunkIfOverlapped stitches a chunk that loaded more elements together with
 * overlapping neighbours and records them on the updater. handleUpdate then signals, removes and
 * unpersists the chunks that were merged away. _chunksLock guards the list, and additions,
 * removals and merges are announced through three signals built from the static SignalFactory, so
 * static injection must come before construction or deserialization.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAt;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAtTarget;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ElementsDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The paged chunks of a collection, kept ordered by the sort value of each chunk's first element.
 */
public class CollectionChunks implements IChunkList, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The only state writeObject keeps; after deserialization the collection and its chunks are
	 * reloaded through this id.
	 */
	private String _collectionId = null;
	/**
	 * Null after deserialization; getCollection fills it lazily.
	 */
	private Collection _collection = null;

	@Inject
	EntityFactory _entityFactory;
	@Inject
	HttpUtils _httpUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	EntityDeliveryServiceParser _entityParser;
	/**
	 * Static, so it is set by static injection rather than per instance; the signal fields at the
	 * end read it whenever an instance is created.
	 */
	@Inject
	static SignalFactory _signalFactory;
	@Inject
	DatabaseUtils _databaseUtils;
	@Inject
	ExceptionUtils _exceptionUtils;
	@Inject
	CollectionDependencyHelper _helper;
	@Inject
	EntitlementHelper _entitlementHelper;

	/**
	 * Read and changed under _chunksLock; callers outside the class get copies from getChunks.
	 */
	private LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<ISignalingPagedChunk>();
	private Object _chunksLock = new Object();
	/**
	 * Flipped to true when the database load starts, so that load runs at most once per instance;
	 * it also serves as the monitor for the load.
	 */
	private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);

	/**
	 * The collection must be non-null; its id is kept separately so it survives serialization.
	 */
	public CollectionChunks(Collection collection) {

		_collection = collection;
		_collectionId = collection.getId();

	}

	/**
	 * The entity factory builds the chunk from a page descriptor, and addChunkSorted places it by
	 * its first sort value and fires the added signal.
	 */
	public PagedChunk createPagedChunk(ElementsDescriptor desc) {

		PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
		addChunkSorted(chunk);

		return chunk;

	}

	/**
	 * Same as above, but from elements already in hand.
	 */
	public PagedChunk createPagedChunk(List<CollectionElement> elements) {

		PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
		addChunkSorted(chunk);

		return chunk;

	}

	/**
	 * Returns the live list, filling it from the database the first time. getAndSet sets the flag
	 * before the query, so concurrent callers wait on the monitor and later callers skip the load;
	 * if the query throws, the error is logged, the list stays as it was, and no retry follows.
	 */
	private LinkedList<ISignalingPagedChunk> getChunksInternal() {

		synchronized (_hasLoadedChunks) {
			if (_hasLoadedChunks.getAndSet(true) == false) {
				Collection collection=getCollection();
				synchronized (PagedChunk.DATABASE_LOCK) {
					try {
						// Chunks are read in id order, but each goes through addChunkSorted
						// against _chunks directly, so the final order follows sort values and an
						// added signal fires for each one.
						List<PagedChunk> chunks = PagedChunk.getDao().queryBuilder().orderBy("id", true)
								.where().eq("collectionId", collection).query();
						if (chunks != null) {
							for (PagedChunk chunk : chunks) {
								addChunkSorted(chunk, _chunks);
							}
						}
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: %s", _collectionId);
					}
				}
			}
		}

		return _chunks;
	}

	@Override
	public List<ISignalingPagedChunk> getChunks() {

		final LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();

		synchronized (_chunksLock) {
			return new ArrayList<ISignalingPagedChunk>(chunks);
		}
	}

	@Override
	public ISignalingPagedChunk getLeadingChunk() {

		final LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
		synchronized (_chunksLock) {
			final Iterator<ISignalingPagedChunk> iterator = chunks.iterator();
			while (iterator.hasNext()) {
				final ISignalingPagedChunk chunk = iterator.next();
				if (chunk.getPrevPage() == null) {
					return chunk;
				}
			}
		}

		return null;
	}

	/**
	 * Double-checked lazy load by id under the shared Collection database lock; on SQLException
	 * the error is logged, null is returned, and the next call tries again.
	 */
	public Collection getCollection() {
		if (_collection == null) {
			synchronized (Collection.DATABASE_LOCK) {
				if (_collection == null) {
					try {
						_collection = Collection.getDao().queryForId(_collectionId);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: %s", _collectionId);
					}
				}
			}
		}

		return _collection;
	}

	@Override
	public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
		// Look in the loaded chunks first, then ask the server for the surrounding elements.
		ISignalingPagedChunk chunk = null;
		if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type) {
			// A loaded chunk that already holds the target by name is reused, so no request is
			// made.
			chunk = findChunk(loadAtTarget.target);
			if (null == chunk) {
				final EntityType type = EntityType.parse(loadAtTarget.target.type.name);
				final String findElementPath = _httpUtils.createFindElementHref(getCollection(), type, loadAtTarget.target.name);
				final ElementsDescriptor elementsDescriptor = findElement(findElementPath, getCollection());
				if (elementsDescriptor != null) {
					chunk = createPagedChunk(elementsDescriptor);
				}
			}
		}
		// Load the entity from the server.
		else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type) {
			final EntityType type = EntityType.parse(loadAtTarget.target.type.name);
			// The get-entity path also carries the configured segment name.
			final String entityPath = _httpUtils.createGetEntityHref(type, loadAtTarget.target.name,_settingsService.getSegmentName());
			final ContentDescriptor contentDescriptor = getEntity(entityPath, loadAtTarget);
			if (contentDescriptor != null) {
				chunk = createPagedChunk(contentDescriptor);
			}
		}
		// Check in the local cache
		else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type) {
			// Throws NOT_FOUND when no stored content has the target's name.
			chunk = loadFromLocalCache(loadAtTarget);
		}

		return chunk;
	}

	@Override
	public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {

		final ISignalingPagedChunk.LoadMoreOption option = chunkUpdater.loadOption;
		final ISignalingPagedChunk chunk = chunkUpdater.thisChunk;

		ISignalingPagedChunk prevChunk = null;
		ISignalingPagedChunk currChunk = null;
		ISignalingPagedChunk nextChunk = null;

		synchronized (_chunksLock) {
			boolean inList = false;
			ListIterator<ISignalingPagedChunk> it;
			// Locate the chunk using a ListIterator to ensure the resulting structure is ordered.
			for (it = _chunks.listIterator(); it.hasNext();) {
				prevChunk = currChunk;
				currChunk = it.next();
				if (currChunk == chunk) {
					inList = true;
					// When the chunk is found, nextChunk is the one after it and prevChunk the one
					// before; if the chunk is first, prevChunk stays null.
					nextChunk = (it.hasNext()) ? it.next() : null;
					break;
				}
			}
			if (ISignalingPagedChunk.LoadMoreOption.INIT == option) {
				// This load must have been from an index change, so ensure the chunk has been merged into the list
				// in the correct category-sorted order.
				if (inList) {
					// Removing and re-adding moves the chunk to the place its current first sort
					// value calls for, and fires the added signal again; the neighbours are then
					// found afresh.
					_chunks.remove(chunk);
					addChunkSorted(chunk);
					currChunk = null;
					for (it = _chunks.listIterator(); it.hasNext();) {
						prevChunk = currChunk;
						currChunk = it.next();
						if (currChunk == chunk) {
							nextChunk = (it.hasNext()) ? it.next() : null;
							break;
						}
					}
				} else {
					// We need to locate the previous and next chunks, by comparing the sort values
					// for this chunk's first element to all items in the list
					final String firstSortValueInNewChunk = chunk.getElements().getFirst().getSortValue();
					currChunk = null;
					for (it = _chunks.listIterator(); it.hasNext();) {

						prevChunk = currChunk;
						currChunk = it.next();
						final String firstSortValueInCurrentChunk = currChunk.getElements().getFirst().getSortValue();
						// The first chunk whose first sort value is greater becomes next, and the
						// one before it becomes prev. With first values b, f, k and a new chunk
						// starting at g, prev is f and next is k; a chunk starting before b gets
						// no prev.
						if (firstSortValueInCurrentChunk.compareTo(firstSortValueInNewChunk) > 0) {
							nextChunk = currChunk;
							break;
						}
					}
					// No greater value was found, so the new chunk sorts last and the final chunk
					// in the list is its predecessor (null if the list is empty).
					if (nextChunk == null) {
						prevChunk = currChunk;
					}
				}
			}
			// Look for elements from the previous chunk that overlap with the beginning of this chunk.
			// If any match, merge the two elements lists.
			if (prevChunk != null && (ISignalingPagedChunk.LoadMoreOption.PREV == option || ISignalingPagedChunk.LoadMoreOption.INIT == option)) {
				final String lastSortValueInPrevChunk = prevChunk.getElements().getLast().getSortValue();
				final String firstSortValueInCurrentChunk = chunk.getElements().getFirst().getSortValue();
				// Sort values compare as strings; the previous chunk overlaps when its last value
				// is at or past this chunk's first, e.g. last m against first k.
				if (lastSortValueInPrevChunk!=null && lastSortValueInPrevChunk.compareTo(firstSortValueInCurrentChunk) >= 0) {
					mergePreviousChunkIntoNextChunk((PagedChunk)prevChunk, (PagedChunk)chunk, chunkUpdater);
				}
			}
			// Look for elements from the next chunk that overlap with the end of this chunk.
			// If any match, merge the two elements lists.
			if (nextChunk != null && (ISignalingPagedChunk.LoadMoreOption.NEXT == option || ISignalingPagedChunk.LoadMoreOption.INIT == option)) {
				final String firstSortValueInNextChunk = nextChunk.getElements().getFirst().getSortValue();
				final String lastSortValueInCurrentChunk = chunk.getElements().getLast().getSortValue();
				// Likewise, the next chunk overlaps when its first value is at or before this
				// chunk's last.
				if (firstSortValueInNextChunk!=null &&firstSortValueInNextChunk.compareTo(lastSortValueInCurrentChunk) <= 0) {
					mergeNextChunkIntoPreviousChunk((PagedChunk)nextChunk, (PagedChunk)chunk, chunkUpdater);
				}
			}
		}
	}

	@Override
	public void handleUpdate(PagedChunkUpdater updater) {
		if (ISignalingPagedChunk.LoadMoreOption.INIT == updater.loadOption) {
			addChunkSorted(updater.thisChunk);
		}
		if (updater.prevChunkMerged != null) {
			_chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", updater.prevChunkMerged, updater.thisChunk, this));
			removeChunk(updater.prevChunkMerged);
			try {
				((PagedChunk)updater.prevChunkMerged).unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE,e,"Failed to unpersist chunk %d",updater.prevChunkMerged.getId());
			}
		}
		if (updater.nextChunkMerged != null) {
			_chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", updater.nextChunkMerged, updater.thisChunk, this));
			removeChunk(updater.nextChunkMerged);
			try {
				((PagedChunk)updater.nextChunkMerged).unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE,e,"Failed to unpersist chunk %d",updater.nextChunkMerged.getId());
			}
		}
	}

	/**
	 * Folds previousChunk's elements into the front of nextChunk, which keeps its id. The stitch
	 * point is the first element of nextChunk whose sort value equals previousChunk's last;
	 * without one, nothing changes and status is left unmarked. Example: previous [a,b,c] and next
	 * [b,c,d] match at c, so b and c are cut from next, leaving [d], and a, b, c are prepended to
	 * give [a,b,c,d].
	 */
	private void mergePreviousChunkIntoNextChunk(PagedChunk previousChunk, PagedChunk nextChunk, PagedChunkUpdater status) {

		DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", previousChunk, nextChunk);

		synchronized (_chunksLock) {
			boolean stitchElementFound = false;
			final String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
			final LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
			final ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
			while (nextElementsIt.hasNext()) {
				final CollectionElement element = nextElementsIt.next();
				if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
					stitchElementFound = true;
					break;
				}
			}
			if (!stitchElementFound) {
				return;
			}

			final List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
			// The iterator sits just after the stitch element, so walking backwards removes that
			// element and everything before it.
			while (nextElementsIt.hasPrevious()) {
				final CollectionElement element = nextElementsIt.previous();
				overlappedElementList.add(element);
				nextElementsIt.remove();
			}
			// Purge them from the database. They will be added again later.
			_databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

			final LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
			// Walking the previous list backwards with addFirst keeps its original order at the
			// front.
			for (Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator(); prevElementsIt.hasNext();) {
				final CollectionElement element = prevElementsIt.next();
				nextElementList.addFirst(element);
			}
			// Every element is moved to nextChunk's id and renumbered from 0, so the stored order
			// matches the merged list.
			int index = 0;
			for (CollectionElement element : nextElementList) {
				element.setChunkId(nextChunk.getId());
				element.setIndex(index);
				index++;
			}
			nextChunk.updateViewableElementsList();
			// The kept chunk inherits the previous chunk's backward link, so paging backwards
			// continues past the merged-away chunk.
			nextChunk.setPrevPage(previousChunk.getPrevPage());
			// Mark the merged chunk's page links as deprecated.
			previousChunk.setPrevPage("deprecated");
			previousChunk.setNextPage("deprecated");
			_databaseUtils.persistCollectionElementsInBatch(nextElementList);
		}

		// Set only after a successful stitch; handleUpdate relies on it to remove and unpersist
		// previousChunk.
		status.prevChunkMerged = previousChunk;

	}

	/**
	 * Mirror of the method above: folds nextChunk's elements onto the end of previousChunk, which
	 * keeps its id. The stitch point is the first element of previousChunk whose sort value equals
	 * nextChunk's first. Example: previous [a,b,c] and next [b,c,d] match at b, so b and c are cut
	 * from previous, leaving [a], and b, c, d are appended to give [a,b,c,d].
	 */
	private void mergeNextChunkIntoPreviousChunk(PagedChunk nextChunk, PagedChunk previousChunk, PagedChunkUpdater status) {

		DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, previousChunk);

		synchronized (_chunksLock) {
			boolean stitchElementFound = false;
			final String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
			final LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
			final ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
			while (prevElementsIt.hasNext()) {
				final CollectionElement element = prevElementsIt.next();
				if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
					stitchElementFound = true;
					break;
				}
			}
			if (!stitchElementFound) {
				return;
			}

			final List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
			// Stepping back one place puts the matched element itself among those removed and
			// replaced by nextChunk's copies.
			prevElementsIt.previous();
			while (prevElementsIt.hasNext()) {
				final CollectionElement element = prevElementsIt.next();
				overlappedElementList.add(element);
				prevElementsIt.remove();
			}
			// Purge them from the database. They will be added again later.
			_databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

			final LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
			for (Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator(); nextElementsIt.hasNext();) {
				final CollectionElement element = nextElementsIt.next();
				prevElementList.addLast(element);
			}
			int index = 0;
			for (CollectionElement element : prevElementList) {
				element.setChunkId(previousChunk.getId());
				element.setIndex(index);
				index++;
			}
			previousChunk.updateViewableElementsList();
			// The kept chunk takes over the forward link, so loading more continues past the
			// merged-away chunk.
			previousChunk.setNextPage(nextChunk.getNextPage());
			// Mark the merged chunk's page links as deprecated.
			nextChunk.setPrevPage("deprecated");
			nextChunk.setNextPage("deprecated");
			_databaseUtils.persistCollectionElementsInBatch(prevElementList);
		}

		status.nextChunkMerged = nextChunk;

	}

	/**
	 * The removed signal is dispatched after the lock is released, and it fires even if the chunk
	 * was not in the list.
	 */
	private void removeChunk(ISignalingPagedChunk chunk) {
		synchronized (_chunksLock) {
			_chunks.remove(chunk);
		}
		_chunkRemovedSignal.dispatch(chunk);
	}

	/**
	 * The signal is dispatched with a {@link PropertyChange} as the parameter.
	 */
	@Override
	public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
		return _chunkMergedSignal;
	}

	/**
	 * The signal is dispatched with a {@link ISignalingPagedChunk} as the parameter.
	 */
	@Override
	public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
		return _chunkAddedSignal;
	}

	/**
	 * The signal is dispatched with a {@link ISignalingPagedChunk} as the parameter.
	 */
	@Override
	public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
		return _chunkRemovedSignal;
	}

	/************************** Serialization Methods ****************************
	 *
	 * Only the collection id is serialized.
	 *
	 *****************************************************************************/

	private void writeObject(final ObjectOutputStream out) throws IOException {

		// Writes the version number, then the collection id; readObject reads them back in that
		// order.
		out.writeLong(serialVersionUID);
		out.writeObject(_collectionId);
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The version number is read and discarded.
		in.readLong();

		_collectionId = (String) in.readObject();
		// Everything else is rebuilt empty. Chunks reload from the database on next access, the
		// collection reloads by id, and the signals are recreated from the static factory, which
		// must therefore already be injected.
		_chunks = new LinkedList<ISignalingPagedChunk>();
		_chunksLock = new Object();
		_hasLoadedChunks = new AtomicBoolean(false);
		_chunkMergedSignal = _signalFactory.createSignal();
		_chunkAddedSignal = _signalFactory.createSignal();
		_chunkRemovedSignal = _signalFactory.createSignal();
	}

	private void addChunkSorted(ISignalingPagedChunk newChunk) {
		// Inserts into the live list, triggering the first database load if it has not happened
		// yet.
		addChunkSorted(newChunk, getChunksInternal());
	}

	/**
	 * Inserts newChunk before the first chunk whose first sort value is greater, keeping ascending
	 * string order. Chunks with no elements or a null first sort value are passed over without
	 * counting toward the index. The same instance returns at once with no signal. A chunk with an
	 * equal first sort value and the same element count is treated as already present and not
	 * inserted, yet the added signal still fires.
	 */
	private void addChunkSorted(ISignalingPagedChunk newChunk, LinkedList<ISignalingPagedChunk> chunks) {
		synchronized (_chunksLock) {
			if (chunks.contains(newChunk)) {
				return;
			}
			if (chunks.isEmpty()) {
				DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
				chunks.add(newChunk);
			} else {
				int i = 0;
				boolean added = false;
				final LinkedList<CollectionElement> newChunkElements = newChunk.getElements();
				// A new chunk with no elements or no first sort value skips the comparison; with i
				// still 0, it is inserted at the head.
				if (!newChunkElements.isEmpty() && newChunkElements.getFirst().getSortValue() != null) {
					final String newSortValue = newChunkElements.getFirst().getSortValue();
					for (ISignalingPagedChunk chunk : chunks) {
						final LinkedList<CollectionElement> elements = chunk.getElements();
						if (!elements.isEmpty() && elements.getFirst().getSortValue() != null) {
							final String currentSortValue = elements.getFirst().getSortValue();
							final int val = currentSortValue.compareTo(newSortValue);
							// Example: existing first values a, c, e and new value c. a is lower
							// (i becomes 1); c is equal, so matching sizes count as present,
							// otherwise the scan goes on; e is greater, so the chunk goes in at
							// index 1.
							if (val > 0) {
								DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", i, newChunk);
								chunks.add(i, newChunk);
								added = true;
								break;
							} else if (val < 0) {
								i++;
							} else if (newChunk.getElements().size() == chunk.getElements().size()) {
								DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
								added = true;
								break;
							}
						}
					}
				}
				if (!added) {
					DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
					// i counts only the chunks compared as lower, so this is the list's end unless
					// some chunks were skipped or matched as equal.
					chunks.add(i, newChunk);
				}
			}
		}
		// Fired outside the lock.
		_chunkAddedSignal.dispatch(newChunk);
	}

	/**
	 * Scans every element of every chunk in sort order and returns the first chunk holding an
	 * Article (for ARTICLE targets) or a Collection (for VIEW targets) whose name equals the
	 * target's name; other target types never match.
	 */
	private ISignalingPagedChunk findChunk(LoadAt.Target target) {
		final LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
		synchronized (_chunksLock) {
			for (Iterator<ISignalingPagedChunk> iterator = chunks.iterator(); iterator.hasNext();) {
				final ISignalingPagedChunk chunk = iterator.next();
				final LinkedList<CollectionElement> list = chunk.getElements();
				for (Iterator<CollectionElement> iterator1 = list.iterator(); iterator1.hasNext();) {
					final CollectionElement element = iterator1.next();
					final ContentElement<?> content = element.getContentElement();
					if ((target.type == LoadAt.TargetType.ARTICLE && content instanceof Article)
							|| (target.type == LoadAt.TargetType.VIEW && content instanceof Collection)) {
						if (content.getName() != null && content.getName().equals(target.name)) {
							return chunk;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fetches one entity from the delivery service and parses it as a collection or article
	 * descriptor, according to the target class. Article requests first look up the article's
	 * product ids, send them in the entitlement headers and copy them onto the parsed descriptor.
	 * A 404 becomes NOT_FOUND and any other unsuccessful status BAD_RESPONSE; I/O errors are
	 * converted through ExceptionUtils, and parser errors become PARSE_ERROR with status -1.
	 */
	private ContentDescriptor getEntity(String entityPath, LoadAtTarget entityTarget) throws Throwable {
		Request request = null;
		ContentDescriptor contentDesc = null;
		List<String> productIds = new ArrayList<String>();

		try {
			if (entityTarget.target instanceof LoadAt.ArticleTarget) {
				productIds = _entitlementHelper.getArticleProductIds(entityTarget.target.name);
			}
			DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", entityPath);
			final Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
			requestBuilder.url(_settingsService.createDeliveryUrl(entityPath));
			_entitlementHelper.addGetEntityHeaders(requestBuilder, productIds);

			// Note the start time so the token expiration can be computed relative to the request.
			final long requestTimestampMillis = System.currentTimeMillis();
			request = requestBuilder.build();
			final Response response = _httpUtils.getHttpClient().newCall(request).execute();
			final ResponseBody body = response.body();
			try {
				if (!response.isSuccessful()) {
					if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
						throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(),
								request == null ? null : request.url().toString(), response.code());
					}
					throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(),
							request == null ? null : request.url().toString(), response.code());
				}

				if (entityTarget.target instanceof LoadAt.CollectionTarget) {
					contentDesc = _entityParser.parseCollection(body.byteStream());
				} else if (entityTarget.target instanceof LoadAt.ArticleTarget) {
					contentDesc = _entityParser.parseArticle(body.byteStream());
					contentDesc.productIds = productIds;
				}
				// Turns the token expiry in the descriptor into a timestamp and duration, using
				// the request start time and the response's Date header.
				_entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(contentDesc, requestTimestampMillis, _httpUtils
						.getMillisecondsFromDateHeader(response));

			} finally {
				// The body is closed on every path, including when the HTTP errors above are
				// thrown.
				if (body != null) {
					body.close();
				}
			}
		} catch (IOException e) {
			throw _exceptionUtils.convertIOException(e);
		} catch (final EntityDeliveryServiceParserException e) {
			throw new DistributionException(
					ViewerExceptionCode.PARSE_ERROR,
					"EntityDeliveryServiceParserException when parsing a page from a paged collection",
					e, request.url().toString(), -1);
		}

		return contentDesc;
	}

	/**
	 * Requests the page of elements around the target through the entitlement helper, for the
	 * parent collection and with the view-elements media type. Errors are mapped as in getEntity,
	 * and the body is closed on every path.
	 */
	private ElementsDescriptor findElement(String elementPath, Collection parentCollection) throws Throwable {
		EntitlementHelper.TokenResponse tokenResponse = null;

		try {
			DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);
			final String url = _settingsService.createDeliveryUrl(elementPath);
			tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, parentCollection,
					VersionedEntityMimeTypes.VIEW_ELEMENTS);
			final ResponseBody body = tokenResponse.response.body();
			try {
				if (!tokenResponse.response.isSuccessful()) {
					if (tokenResponse.response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
						throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(),
								tokenResponse.requestUrl, tokenResponse.response.code());
					}
					throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(),
							tokenResponse.requestUrl, tokenResponse.response.code());
				}

				return _entityParser.parseElements(body.byteStream());
			} finally {
				if (body != null) {
					body.close();
				}
			}
		} catch (IOException e) {
			throw _exceptionUtils.convertIOException(e);
		} catch (EntityDeliveryServiceParserException e) {
			throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
					"EntityDeliveryServiceParserException when parsing a page from a paged collection", e,
					tokenResponse.requestUrl, -1);

		}
	}

	/**
	 * Wraps one entity from a get-entity response in a new one-element chunk. For a collection,
	 * its dependencies are updated first, with failures only logged; any other descriptor type,
	 * null included, is logged and null is returned. Persist failures of the content and element
	 * are ignored, and the chunk is placed by the descriptor's sort value.
	 */
	private ISignalingPagedChunk createPagedChunk(ContentDescriptor desc) {
		PagedChunk chunk = null;
		final List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
		ContentElement contentElement;

		if (desc instanceof CollectionDescriptor) {
			try {
				_helper.updateDependencies((CollectionDescriptor) desc, null, false, true);
			} catch (Exception e) {
				DpsLog.e(DpsLogCategory.CHUNKS,e, "Failed to update Collection dependencies.");
			}

			contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) desc);
		} else if (desc instanceof ArticleDescriptor) {
			contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor) desc);
		} else {
			DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid ContentDescriptor %s",(desc==null)?null:desc.getClass().getSimpleName());
			return chunk;
		}

		final CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, desc.sortValue,null);
		try {
			contentElement.persist();
			collectionElement.persist();
		} catch (Exception e) {
			//Ignore
		}
		collectionElementsAdded.add(collectionElement);
		chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
		// Inserted before persisting, so the chunk stays in the list even if persisting fails,
		// which is only logged.
		addChunkSorted(chunk);
		try {
			chunk.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE,e, "Failed to persist chunk %d",chunk.getId());
		}

		return chunk;
	}

	/**
	 * Builds a one-element chunk from the newest stored article or collection with the target's
	 * name. Throws NOT_FOUND when nothing is stored under that name or the target is neither kind.
	 */
	private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable {
		ContentElement contentElement = null;
		final List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

		if (loadAtTarget.target instanceof LoadAt.ArticleTarget) {
			contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
		} else if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
			contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
		} else {
			DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target);
		}
		if (contentElement == null) {
			throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
		}

		// No sort value is given, so addChunkSorted puts this chunk at the head of a non-empty
		// list.
		final CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, null,null);
		try {
			collectionElement.persist();
		} catch (Exception e) {
			//Ignore
		}

		collectionElementsAdded.add(collectionElement);
		final PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
		addChunkSorted(chunk);
		try {
			chunk.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE,e, "Failed to persist chunk %d",chunk.getId());
		}

		return chunk;
	}

	/**
	 * Created from the static factory each time an instance is constructed; writeObject does not
	 * write them, so readObject creates them again.
	 */
	private SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal = _signalFactory
			.createSignal();
	private SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal = _signalFactory.createSignal();
	private SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal = _signalFactory.createSignal();

}
