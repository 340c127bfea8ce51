/*
 * Keeps the stack of collection pins and starts, pauses, resumes and cancels their operations.
 * pinCollection pushes a new operation list, pauses the previous top and subscribes three
 * handlers. The removed signal leads to onPinOperationDone, which pops the ended pin, records
 * analytics, shows the result and resumes the next pin. The state and progress signals refresh the
 * notification for the top pin that is not silent. Unpinning cancels matching pins and starts
 * unpin operations, and the bulk unpins query the database on the background executor. The stack,
 * the map and the flags are touched only under this object's monitor, while operation calls mostly
 * happen after it is released.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperationList;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Pins collections for offline reading and unpins them. Pins wait on a stack: only the top one
 * runs, so the latest request goes first and the others are paused until it ends. While the
 * application download manager holds pins back, the top one is paused too.
 */
@Singleton
public class PinManager
{
    /**
     * A pin waiting on the stack or running at its top.
     */
    public static class CollectionToPin
    {
        /**
         * collection is the version being pinned, matched by its id. isSilent suppresses both the
         * notification for the running pin and the result notification.
         */
        public final FilteredCollection collection;
        final CollectionElement collectionElement;
        final boolean isSilent;
        /**
         * Made once per pin request; onPinOperationDone finds the entry by this operation's
         * identity.
         */
        private final PinCollectionOperationList _operation;

        CollectionToPin(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent, PinCollectionOperationList operation)
        {
            this.collectionElement = collectionElement;
            this.collection = collection;
            this.isSilent = isSilent;
            _operation = operation;
        }

        public PinCollectionOperationList getOperation()
        {
            return _operation;
        }
    }

    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final DatabaseUtils _databaseUtils;
    private final PinUtils _pinUtils;
    private final CollectionEvents _collectionEvents;

    /**
     * All guarded by this manager's monitor. The last pin operation of each collection stays in
     * the map after it ends, so a failed pin can be offered again. _isNotificationShown tells
     * whether the notification service was last asked to show a running pin.
     */
    private final Stack<CollectionToPin> _pendingCollections = new Stack<CollectionToPin>();
    private final Map<String, PinCollectionOperationList> _pinOperations = new HashMap<String, PinCollectionOperationList>();
    /**
     * Set by pauseDownloads and cleared by resumeDownloads. It is read when a pin starts or ends,
     * so no pin is resumed while it holds.
     */
    private boolean _isPaused = false;
    private boolean _isNotificationShown = false;

    private final Signal.Handler<Operation<OperationProgress>> _pinRemovedHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            // The removed signal is treated as the pin's end, and the operation's state decides
            // what is reported.
            onPinOperationDone((PinCollectionOperationList) operation);
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _pinStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            // Only the top pin that is not silent drives the notification; state changes of lower
            // or silent pins are ignored.
            if (isShownInNotification(operation))
            {
                updateNotificationDisplay();
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _pinProgressHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            // An ended pin's progress is not reported: the service would stop, and the display
            // update that follows the end would start it again only to stop.
            if (!operation.isDone() && isShownInNotification(operation))
            {
                PinNotificationService.updateNotificationProgress();
            }
        }
    };

    @Inject
    public PinManager(OperationFactory operationFactory, BackgroundExecutor executor, DatabaseUtils databaseUtils,
                      PinUtils pinUtils, CollectionEvents collectionEvents)
    {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _pinUtils = pinUtils;
        _collectionEvents = collectionEvents;
    }

    /**
     * Puts the collection on top of the pin stack and starts pinning it, pausing the pin that ran
     * before. A collection already waiting or running is left as it is. A silent pin shows no
     * notification.
     */
    public void pinCollection(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent)
    {
        final PinCollectionOperationList operation;
        final CollectionToPin previousTop;
        synchronized (this)
        {
            // Duplicates are matched by version id across the whole stack, not only the top, so a
            // second request neither moves a waiting pin to the top nor restarts it.
            if (findPending(collection.getId()) != null)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Collection %s is already being pinned", collection.getId());
                return;
            }
            // The handlers are attached before the operation starts, so its first state change and
            // an immediate end are both seen.
            operation = _operationFactory.createPinCollectionOperationList(collectionElement, collection, isSilent);
            operation.getRemovedSignal().add(_pinRemovedHandler);
            operation.getStateChangeSignal().add(_pinStateChangeHandler);
            operation.getProgressSignal().add(_pinProgressHandler);

            // The previous top is read and the new entry is pushed in one locked step, so the pin
            // that gets paused is the one directly beneath the new entry.
            previousTop = _pendingCollections.isEmpty() ? null : _pendingCollections.peek();
            _pendingCollections.push(new CollectionToPin(collectionElement, collection, isSilent, operation));
            // Replaces the last operation kept for this version id.
            _pinOperations.put(collection.getId(), operation);
        }

        DpsLog.d(DpsLogCategory.PINNING, "Pinning collection %s (silent: %b)", collection.getId(), isSilent);
        if (previousTop != null)
        {
            // The old top is paused after the lock is released. It stays on the stack and is
            // resumed when the pin above it ends.
            previousTop.getOperation().pause();
        }
        try
        {
            // A failure to start is only logged, and the entry stays on the stack.
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.e(DpsLogCategory.PINNING, e, "Could not start pinning collection %s", collection.getId());
        }
        synchronized (this)
        {
            // If downloads were paused before or during the start, the new pin is paused as long
            // as it is still the top. The identity check skips it when it has already ended or a
            // newer pin has taken the top.
            if (_isPaused && !_pendingCollections.isEmpty() && _pendingCollections.peek().getOperation() == operation)
            {
                operation.pause();
            }
        }
        // A silent pin leaves the notification alone.
        if (!isSilent)
        {
            updateNotificationDisplay();
        }
    }

    /**
     * When the browse view swaps a pinned collection for its new version, the new version is
     * pinned too, quietly unless the old one was being pinned in view. The pin list then unpins
     * the old version.
     */
    public void pinUpdatedCollectionIfNecessary(CollectionElement collectionElement, FilteredCollection oldCollection, FilteredCollection newCollection)
    {
        // Acts only when the old version has a pin state other than NONE and the new one is still
        // NONE. For example, an old version in PIN_IN_PROGRESS gives a visible pin of the new one,
        // while a fully pinned old version gives a silent pin.
        if (!oldCollection.isPinStateSet(FilteredCollection.PinState.NONE) && newCollection.isPinStateSet(FilteredCollection.PinState.NONE))
        {
            DpsLog.d(DpsLogCategory.PINNING, "Pinning updated version %s of pinned collection %s", newCollection.getId(), oldCollection.getId());
            pinCollection(collectionElement, newCollection, !oldCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS));
        }
    }

    /**
     * The running or last pin operation of the collection, or null.
     */
    public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection)
    {
        // Keyed by version id. cancelPin removes the entry, so after a cancel this returns null.
        return _pinOperations.get(collection.getId());
    }

    public synchronized CollectionToPin getTopPinCollection()
    {
        return _pendingCollections.isEmpty() ? null : _pendingCollections.peek();
    }

    @SuppressWarnings("unchecked")
    public synchronized Stack<CollectionToPin> getPendingCollectionsClone()
    {
        // A shallow copy: callers can iterate it while pins are pushed and removed, but the
        // entries are the live ones.
        return (Stack<CollectionToPin>) _pendingCollections.clone();
    }

    /**
     * Stops any pin of the collection and starts removing it; returns the started unpin operation.
     */
    public Operation<OperationProgress> unpinCollection(FilteredCollection collection)
    {
        // Cancelling first also drops the last pin operation recorded for this version.
        cancelPin(collection.getId());
        final Operation<OperationProgress> operation = collection.getOrCreateUnpinOperation();
        operation.resume();
        return operation;
    }

    /**
     * Stops the pins of every version of the collection and unpins them all. Runs off the main
     * thread.
     */
    public void unpinAllCollectionVersions(FilteredCollection collection, boolean isUserInitiated)
    {
        // Iterates a copy because cancelPin changes the map and the ended pins leave the stack.
        // Versions are matched by entity id, so every version of the collection is cancelled.
        for (CollectionToPin collectionToPin : getPendingCollectionsClone())
        {
            if (collection.getEntityId().equals(collectionToPin.collection.getEntityId()))
            {
                cancelPin(collectionToPin.collection.getId());
            }
        }
        // One unpin operation list covers all versions; a failure to start it is only logged.
        final UnpinCollectionOperationList operation = _operationFactory.createUnpinCollectionOperationList(collection, isUserInitiated);
        try
        {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.e(DpsLogCategory.PINNING, e, "Could not start unpinning collection %s", collection.getId());
        }
    }

    /**
     * Every version of the entity with a pin state other than NONE.
     */
    public Set<FilteredCollection> getCollectionVersionsThatCanBeUnpinned(String entityId)
    {
        // Each call queries the database again, and versions whose collection cannot be loaded are
        // left out.
        final Set<FilteredCollection> collections = new HashSet<FilteredCollection>();
        for (FilteredCollection collection : getPinnedCollections())
        {
            if (entityId.equals(collection.getEntityId()))
            {
                collections.add(collection);
            }
        }
        return collections;
    }

    /**
     * Unpins every pinned collection, as when another account signs in.
     */
    public void unpinAllCollections()
    {
        unpinCollections(false);
    }

    /**
     * Unpins the pinned collections the user is no longer entitled to, as after signing out.
     */
    public void unpinNonEntitledCollections()
    {
        unpinCollections(true);
    }

    public void pauseDownloads()
    {
        final CollectionToPin top;
        synchronized (this)
        {
            // The flag is set under the lock so that a pin pushed afterwards is paused by
            // pinCollection. Only the top is paused here, because each lower pin was paused when
            // another was pushed over it.
            _isPaused = true;
            top = getTopPinCollection();
        }
        if (top != null)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Pausing pin of collection %s", top.collection.getId());
            top.getOperation().pause();
        }
    }

    public void resumeDownloads()
    {
        final CollectionToPin top;
        synchronized (this)
        {
            // Only the top is resumed; lower pins keep waiting until it ends.
            _isPaused = false;
            top = getTopPinCollection();
        }
        if (top != null)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Resuming pin of collection %s", top.collection.getId());
            top.getOperation().resume();
        }
    }

    private void unpinCollections(final boolean onlyNonEntitled)
    {
        // Runs on the background executor because it queries the database and starts an unpin for
        // each entity.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final Set<String> unpinnedEntities = new HashSet<String>();
                for (FilteredCollection collection : getPinnedCollections())
                {
                    // unpinnedEntities.add returns false for an entity already handled, so two
                    // pinned versions of one entity lead to a single unpinAllCollectionVersions
                    // call.
                    if ((!onlyNonEntitled || !collection.isEntitled()) && unpinnedEntities.add(collection.getEntityId()))
                    {
                        unpinAllCollectionVersions(collection, false);
                    }
                }
            }
        });
    }

    private List<FilteredCollection> getPinnedCollections()
    {
        final List<FilteredCollection> collections = new ArrayList<FilteredCollection>();
        try
        {
            // Selects the stored rows whose pinState column differs from the mask of NONE, then
            // loads each collection by its id; rows whose collection no longer loads are skipped.
            final List<FilteredCollectionData> pinned = FilteredCollectionData.getDao().queryBuilder()
                    .where().ne("pinState", FilteredCollection.PinState.NONE.mask).query();
            for (FilteredCollectionData data : pinned)
            {
                final FilteredCollection collection = _databaseUtils.getFilteredCollection(data.getCollectionId());
                if (collection != null)
                {
                    collections.add(collection);
                }
            }
        }
        catch (SQLException e)
        {
            // A query failure is logged, and the list built so far, possibly empty, is returned.
            DpsLog.e(DpsLogCategory.PINNING, e, "Could not load the pinned collections");
        }
        return collections;
    }

    /**
     * The stack entry is left in place; it leaves only through onPinOperationDone once the
     * cancelled operation reports its removal. The map entry goes at once, whether or not a pin
     * was waiting.
     */
    private void cancelPin(String collectionId)
    {
        final PinCollectionOperationList operation;
        synchronized (this)
        {
            final CollectionToPin collectionToPin = findPending(collectionId);
            operation = collectionToPin == null ? null : collectionToPin.getOperation();
            _pinOperations.remove(collectionId);
        }
        if (operation != null)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Cancelling pin of collection %s", collectionId);
            operation.cancel();
        }
    }

    /**
     * The caller must hold the monitor. Scans the stack linearly for a matching version id.
     */
    private CollectionToPin findPending(String collectionId)
    {
        for (CollectionToPin collectionToPin : _pendingCollections)
        {
            if (collectionToPin.collection.getId().equals(collectionId))
            {
                return collectionToPin;
            }
        }
        return null;
    }

    /**
     * Asks the notification service to show the running pin at the top of the stack, or, once
     * none is left to show, to take down the notification it showed. With nothing to report the
     * service is not started: created only to stop, it would post an untitled notification.
     */
    private void updateNotificationDisplay()
    {
        synchronized (this)
        {
            final CollectionToPin top = getTopPinCollection();
            final boolean isPinToShow = top != null && !top.isSilent && !top.getOperation().isDone();
            if (!isPinToShow && !_isNotificationShown)
            {
                return;
            }
            // Recorded under the lock before the service is called. After a visible pin ends, the
            // next call with nothing to show takes the notification down once, and later calls
            // return early.
            _isNotificationShown = isPinToShow;
        }
        PinNotificationService.updateNotificationDisplay();
    }

    private synchronized boolean isShownInNotification(Operation<OperationProgress> operation)
    {
        // Compares by identity with the top's operation, so a paused lower pin never matches.
        final CollectionToPin top = getTopPinCollection();
        return top != null && top.getOperation() == operation && !top.isSilent;
    }

    /**
     * Takes the ended pin off the stack, reports how it ended and lets the next one run.
     */
    private void onPinOperationDone(PinCollectionOperationList operation)
    {
        CollectionToPin ended = null;
        final CollectionToPin next;
        synchronized (this)
        {
            // Found by operation identity. An operation that is not on the stack, such as one
            // already handled, is ignored.
            for (CollectionToPin collectionToPin : _pendingCollections)
            {
                if (collectionToPin.getOperation() == operation)
                {
                    ended = collectionToPin;
                }
            }
            if (ended == null)
            {
                return;
            }
            _pendingCollections.remove(ended);
            // No next pin is chosen while downloads are paused; resumeDownloads resumes the top
            // instead.
            next = _isPaused || _pendingCollections.isEmpty() ? null : _pendingCollections.peek();
        }

        final FilteredCollection collection = ended.collection;
        final OperationState state = operation.getState();
        DpsLog.d(DpsLogCategory.PINNING, "Pin of collection %s ended: %s", collection.getId(), state);
        // A completed operation counts as a success only when the collection ended PINNED.
        // COMPLETED with PINNED_WITH_ERROR is reported as a failure, the same as FAILED, and any
        // other end reports nothing.
        if (state == OperationState.COMPLETED && collection.isPinStateSet(FilteredCollection.PinState.PINNED))
        {
            _collectionEvents.trackDownloadCompleteByPinning(collection);
            if (!ended.isSilent)
            {
                _pinUtils.showSwipeableDownloadNotification(collection, MainApplication.getResourceString(R.string.pin_complete));
            }
        }
        else if (state == OperationState.FAILED || (state == OperationState.COMPLETED && collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)))
        {
            final Throwable throwable = operation.getThrowable();
            // Running out of space is tracked separately from other errors.
            if (throwable instanceof DistributionException && ((DistributionException) throwable).getErrorCode() == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD)
            {
                _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
            }
            else
            {
                _collectionEvents.trackDownloadTerminatedByError(collection);
            }
            if (!ended.isSilent)
            {
                _pinUtils.showSwipeableDownloadNotification(collection, MainApplication.getResourceString(R.string.pin_failed));
            }
        }

        if (next != null)
        {
            // The next pin was paused when this one was pushed over it, so it is resumed here.
            next.getOperation().resume();
        }
        // Refreshed when either the ended pin or the next pin is visible, since either one changes
        // what the notification shows. Example: a silent pin ending with only silent pins below it
        // leaves the notification alone.
        if (!ended.isSilent || (next != null && !next.isSilent))
        {
            updateNotificationDisplay();
        }
    }
}
