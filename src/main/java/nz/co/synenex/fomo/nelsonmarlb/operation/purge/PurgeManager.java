package nz.co.synenex.fomo.nelsonmarlb.operation.purge;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Decides what downloaded content may be deleted. Anything that shows or uses a purgeable
 * registers itself as a purge blocker on it; pinned collections register persistent blockers,
 * which are kept in shared preferences so they outlive the process. A persistent blocker on a
 * dynamic content also covers its shared resources. When the disk is full, unblocked purgeables
 * with files are purged, least recently accessed first, until enough space is free.
 */
@Singleton
public class PurgeManager {

	/**
	 * Purging stops once this much space is available; below 30000000 a download failure counts
	 * as a full disk.
	 */
	static final long TARGET_AVAILABLE_SPACE = 60000000;

	private final OperationFactory _operationFactory;
	private final FileUtils _fileUtils;
	private final DatabaseUtils _databaseUtils;
	private final BackgroundExecutor _executor;
	/**
	 * Purgeable id to the ids of its persistent blockers.
	 */
	private final SharedPreferences _persistentBlockers;

	/**
	 * Everything below is guarded by this manager's monitor.
	 */
	private final Map<String, Set<Object>> _blockers = new HashMap<String, Set<Object>>();
	private final Set<Object> _purgeOperationBlockers = new HashSet<Object>();
	private final Map<String, Operation<?>> _runningPurges = new HashMap<String, Operation<?>>();
	private boolean _isPurging = false;
	private boolean _isPurgeDeferred = false;

	/**
	 * The finally clears _isPurging even when the pass throws. Without it, every later
	 * onDiskFullFailure would return early and no purge would start again.
	 */
	private final Runnable _purgeRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				purgeUntilSpaceAvailable();
			} finally {
				synchronized (PurgeManager.this) {
					_isPurging = false;
				}
			}
		}
	};

	@Inject
	public PurgeManager(final Context context, final OperationFactory operationFactory, final FileUtils fileUtils,
			final DatabaseUtils databaseUtils, final BackgroundExecutor executor) {
		_operationFactory = operationFactory;
		_fileUtils = fileUtils;
		_databaseUtils = databaseUtils;
		_executor = executor;
		// This preferences file keeps pinned blockers across launches. Renaming it forgets every
		// persistent blocker stored so far.
		_persistentBlockers = context.getSharedPreferences("PurgeBlockers", Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the purgeable from being purged until the blocker is unregistered. A purge already
	 * running on it is cancelled.
	 */
	public void registerPurgeBlocker(final Purgeable purgeable, final Object blocker, final boolean isPersistent) {
		final Operation<?> runningPurge;
		// The blocker is added and the running purge read under the same lock that
		// purgeUntilSpaceAvailable uses to check and start a purge. So a purge either sees this
		// blocker or is found here and cancelled.
		synchronized (this) {
			if (isPersistent) {
				final Set<String> blockers = getPersistentBlockers(purgeable.getId());
				// getPersistentBlockers returns a copy, and it is written back only when the id is
				// new.
				if (blockers.add(getBlockerId(blocker))) {
					_persistentBlockers.edit().putStringSet(purgeable.getId(), blockers).apply();
				}
			} else {
				Set<Object> blockers = _blockers.get(purgeable.getId());
				if (blockers == null) {
					blockers = new HashSet<Object>();
					_blockers.put(purgeable.getId(), blockers);
				}
				// A set, so the same blocker object registered twice is held once and one
				// unregister frees it.
				blockers.add(blocker);
			}
			runningPurge = _runningPurges.get(purgeable.getId());
		}
		// Cancelled after leaving the monitor, so the operation's cancel runs without this
		// manager's lock held.
		if (runningPurge != null) {
			DpsLog.d(DpsLogCategory.FILE_PURGE, "Cancelling purge of %s, it is in use again", purgeable.getId());
			runningPurge.cancel();
		}
		if (isPersistent && purgeable instanceof DynamicContent) {
			for (SharedResource sharedResource : getSharedResources((DynamicContent) purgeable)) {
				registerPurgeBlocker(sharedResource, blocker, true);
			}
		}
	}

	/**
	 * With updateAccessedTime, the purgeable's last accessed time becomes now, so it is among the
	 * last to be purged.
	 */
	public void unregisterPurgeBlocker(final Purgeable purgeable, final Object blocker, final boolean isPersistent, final boolean updateAccessedTime) {
		synchronized (this) {
			if (isPersistent) {
				final Set<String> blockers = getPersistentBlockers(purgeable.getId());
				// Only a blocker that was present changes the store. Removing the last one deletes
				// the key rather than storing an empty set.
				if (blockers.remove(getBlockerId(blocker))) {
					if (blockers.isEmpty()) {
						_persistentBlockers.edit().remove(purgeable.getId()).apply();
					} else {
						_persistentBlockers.edit().putStringSet(purgeable.getId(), blockers).apply();
					}
				}
			} else {
				final Set<Object> blockers = _blockers.get(purgeable.getId());
				// The key is dropped once its set is empty, because isPurgeBlocked only checks
				// whether the key exists.
				if (blockers != null && blockers.remove(blocker) && blockers.isEmpty()) {
					_blockers.remove(purgeable.getId());
				}
			}
		}
		if (isPersistent && purgeable instanceof DynamicContent) {
			for (SharedResource sharedResource : getSharedResources((DynamicContent) purgeable)) {
				unregisterPurgeBlocker(sharedResource, blocker, true, false);
			}
		}
		if (updateAccessedTime) {
			// If the operation cannot start, the old time stays and only a debug line is logged.
			final Operation<?> operation = _operationFactory.createUpdateAccessedTimeOperation(purgeable, System.currentTimeMillis());
			try {
				operation.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.d(DpsLogCategory.FILE_PURGE, "Could not update last accessed time of %s: %s", purgeable.getId(), e.getMessage());
			}
		}
	}

	/**
	 * Gives the shared resources the persistent blockers of the dynamic content, once its links to
	 * them exist. They are read from its parsed manifest: the content's own list is set only later.
	 */
	public void updateSharedResourcePurgeBlockers(final DynamicContent dynamicContent) {
		final Set<String> blockers;
		synchronized (this) {
			blockers = getPersistentBlockers(dynamicContent.getId());
		}
		final ManifestJsonDescriptor manifestJson = dynamicContent.getManifestJson();
		if (blockers.isEmpty() || manifestJson == null) {
			return;
		}
		for (SharedResource sharedResource : getSharedResources(manifestJson.sharedResourcesMap.values())) {
			// The lock is taken per resource. Each resource's blockers become the union with the
			// content's, written only when that adds something.
			synchronized (this) {
				final Set<String> sharedResourceBlockers = getPersistentBlockers(sharedResource.getId());
				if (sharedResourceBlockers.addAll(blockers)) {
					_persistentBlockers.edit().putStringSet(sharedResource.getId(), sharedResourceBlockers).apply();
				}
			}
		}
	}

	private synchronized boolean isPurgeBlocked(final Purgeable purgeable) {
		return _blockers.containsKey(purgeable.getId()) || !getPersistentBlockers(purgeable.getId()).isEmpty();
	}

	/**
	 * While any of these blockers is present no purge operation starts.
	 */
	public synchronized void addPurgeOperationBlocker(final Object blocker) {
		_purgeOperationBlockers.add(blocker);
	}

	public void removePurgeOperationBlocker(final Object blocker) {
		boolean resumePurge = false;
		synchronized (this) {
			// Resume only when this removed the last blocker and a pass had stopped for them.
			// Removing an unknown blocker does nothing.
			if (_purgeOperationBlockers.remove(blocker) && _purgeOperationBlockers.isEmpty() && _isPurgeDeferred) {
				_isPurgeDeferred = false;
				resumePurge = true;
			}
		}
		if (resumePurge) {
			onDiskFullFailure();
		}
	}

	public void updatePurgeableSize(final Purgeable purgeable) {
		final File root = purgeable.getRoot();
		if (root != null) {
			DpsLog.v(DpsLogCategory.FILE_PURGE, "%s now holds %d bytes", purgeable.getId(), _fileUtils.getDirectorySize(root));
		}
	}

	/**
	 * Called by a state-changing operation that used the purgeable, with the key it holds.
	 */
	public void updateLastAccessedTime(final Purgeable purgeable, final ModificationKey key) {
		purgeable.setLastAccessedTime(key, System.currentTimeMillis());
		try {
			purgeable.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Could not persist last accessed time of %s", purgeable.getId());
		}
	}

	/**
	 * Starts purging in the background, unless a purge is running already.
	 */
	public void onDiskFullFailure() {
		synchronized (this) {
			// One pass at a time: a failure reported while a pass runs is dropped, not queued.
			if (_isPurging) {
				return;
			}
			_isPurging = true;
		}
		DpsLog.w(DpsLogCategory.FILE_PURGE, "Disk is full. Purging content that is not in use.");
		_executor.execute(_purgeRunnable);
	}

	private void purgeUntilSpaceAvailable() {
		// Candidates are read once per pass. Free space is checked before each purge, so a pass
		// can end having purged nothing.
		final List<Purgeable> candidates = getPurgeCandidates();
		for (Purgeable purgeable : candidates) {
			if (_fileUtils.getAvailableSpaceOnSdCard() >= TARGET_AVAILABLE_SPACE) {
				break;
			}
			final AbstractPurgeOperation operation;
			synchronized (this) {
				// Checked before every purge, so a blocker added mid-pass stops the pass after the
				// current purge. _isPurgeDeferred lets removal of the last blocker restart it.
				if (!_purgeOperationBlockers.isEmpty()) {
					DpsLog.d(DpsLogCategory.FILE_PURGE, "Purge operations are blocked. Purging later.");
					_isPurgeDeferred = true;
					return;
				}
				if (isPurgeBlocked(purgeable)) {
					continue;
				}
				operation = _operationFactory.createPurgeOperation(purgeable);
				_runningPurges.put(purgeable.getId(), operation);
			}
			try {
				operation.start(_executor);
				operation.waitForCompletion();
				DpsLog.d(DpsLogCategory.FILE_PURGE, "Purged %d bytes of %s (%s)", operation.getBytesPurged(), purgeable.getId(), operation.getState());
			} catch (Exception e) {
				DpsLog.w(DpsLogCategory.FILE_PURGE, e, "Could not purge %s", purgeable.getId());
			} finally {
				synchronized (this) {
					// Removed even on failure, so a later registration does not cancel a finished
					// operation.
					_runningPurges.remove(purgeable.getId());
				}
			}
		}
	}

	/**
	 * Every purgeable that has files, least recently accessed first.
	 */
	private List<Purgeable> getPurgeCandidates() {
		final List<Purgeable> purgeables = new ArrayList<Purgeable>();
		// A query failure keeps whatever was loaded before it, and the pass runs on that partial
		// list.
		try {
			purgeables.addAll(Article.getDao().queryForAll());
			purgeables.addAll(DynamicBanner.getDao().queryForAll());
			purgeables.addAll(SharedResource.getDao().queryForAll());
			for (FilteredCollectionData data : FilteredCollectionData.getDao().queryForAll()) {
				final FilteredCollection collection = _databaseUtils.getFilteredCollection(data.getCollectionId());
				if (collection != null) {
					purgeables.add(collection);
				}
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Could not load the purgeable content");
		}

		final List<Purgeable> candidates = new ArrayList<Purgeable>();
		for (Purgeable purgeable : purgeables) {
			final File root = purgeable.getRoot();
			if (root != null && root.exists()) {
				candidates.add(purgeable);
			}
		}
		Collections.sort(candidates, new Comparator<Purgeable>() {
			@Override
			public int compare(Purgeable lhs, Purgeable rhs) {
				// Ascending: content accessed at 50 sorts before content accessed at 100 and is
				// purged first. Equal times keep load order, since the sort is stable.
				return Long.compare(lhs.getLastAccessedTime(), rhs.getLastAccessedTime());
			}
		});
		return candidates;
	}

	/**
	 * The current and latest versions of every shared resource the content links to.
	 */
	private List<SharedResource> getSharedResources(final DynamicContent dynamicContent) {
		return getSharedResources(dynamicContent.getSharedResources());
	}

	private List<SharedResource> getSharedResources(final Collection<DynamicContentSharedResource> joins) {
		final List<SharedResource> sharedResources = new ArrayList<SharedResource>();
		if (joins != null) {
			for (DynamicContentSharedResource join : joins) {
				final UnversionedReference<SharedResource> reference = join.getSharedResource();
				if (reference != null) {
					if (reference.getCurrent() != null) {
						sharedResources.add(reference.getCurrent());
					}
					// Latest is added only when it is a different object from current, so an
					// up-to-date reference appears once.
					if (reference.getLatest() != null && reference.getLatest() != reference.getCurrent()) {
						sharedResources.add(reference.getLatest());
					}
				}
			}
		}
		return sharedResources;
	}

	/**
	 * A copy: the set returned by getStringSet must not be modified, and callers change it before
	 * storing it.
	 */
	private Set<String> getPersistentBlockers(final String purgeableId) {
		return new HashSet<String>(_persistentBlockers.getStringSet(purgeableId, Collections.<String>emptySet()));
	}

	/**
	 * Persistent blockers are purgeables themselves (the pinned collections), known by their id.
	 */
	private static String getBlockerId(final Object blocker) {
		// Other blockers are known by class name, so all instances of one class share one
		// persistent id and a single unregister removes it for all of them.
		return blocker instanceof Purgeable ? ((Purgeable) blocker).getId() : blocker.getClass().getName();
	}
}
