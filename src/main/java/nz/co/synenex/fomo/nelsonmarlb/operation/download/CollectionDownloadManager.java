/*
 * Keeps one DownloadRequest per collection element in _requests, plus a queue of waiting requests
 * and a set of running ones. requestArticleDownload records and queues a request;
 * startQueuedDownloads moves the best-placed queued requests into the running set; the
 * removed-signal handler drops a request once its operation is removed and refills the freed slot.
 * Every method changes these collections under the manager's monitor, then starts, pauses, resumes
 * or cancels operations only after releasing it.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionScrollPositionManager;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Downloads the articles of one collection, at most MAX_ACTIVE_DOWNLOADS at a time. Each request
 * gets a download and parse bucket at once; the queued ones start in order of their distance from
 * the scroll position's focus, background requests after the others. While any blocker is set no
 * queued download starts, and a pausing blocker also pauses the running ones.
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager
{
    /**
     * Limits the size of _activeRequests. A request leaves that set only through removeRequest or
     * purgeAndDestroy, so a finished operation keeps its slot until its removed signal fires.
     */
    private static final int MAX_ACTIVE_DOWNLOADS = 3;

    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;

    private final Collection _collection;
    private final boolean _reportsPendingDownloads;
    private final CollectionScrollPositionManager _scrollPositionManager;

    /**
     * Everything below is guarded by this manager's monitor.
     */
    private final Map<CollectionElement, DownloadRequest> _requests = new HashMap<CollectionElement, DownloadRequest>();
    private final List<DownloadRequest> _queuedRequests = new ArrayList<DownloadRequest>();
    private final Set<DownloadRequest> _activeRequests = new HashSet<DownloadRequest>();
    private final Set<Object> _blockers = new HashSet<Object>();
    private final Set<Object> _pausingBlockers = new HashSet<Object>();
    private boolean _isDestroyed = false;

    /**
     * viewableIndex is the only mutable field, so a repeated request for the same element moves
     * its queue position to the latest index.
     */
    private static class DownloadRequest
    {
        final CollectionElement element;
        final Operation operation;
        final boolean isBackground;
        int viewableIndex;

        DownloadRequest(CollectionElement element, Operation operation, int viewableIndex, boolean isBackground)
        {
            this.element = element;
            this.operation = operation;
            this.viewableIndex = viewableIndex;
            this.isBackground = isBackground;
        }
    }

    /**
     * Iterates over a copy because removeRequest changes _requests during the loop. Matching by
     * identity leaves alone a newer request for the same element that holds a different operation.
     * Starting queued downloads happens after the lock is released, to fill the slot just freed.
     */
    private final Signal.Handler<Operation> _removedHandler = new Signal.Handler<Operation>()
    {
        @Override
        public void onDispatch(Operation operation)
        {
            synchronized (CollectionDownloadManager.this)
            {
                for (DownloadRequest request : new ArrayList<DownloadRequest>(_requests.values()))
                {
                    if (request.operation == operation)
                    {
                        removeRequest(request);
                    }
                }
            }
            startQueuedDownloads();
        }
    };

    /**
     * @param reportsPendingDownloads whether the has-downloads signal follows this manager's
     *                                requests; the fragment managers do, so the application
     *                                download manager can hold back other work.
     * @param scrollPositionManager   gives the focus the queue is ordered by; may be null.
     */
    public CollectionDownloadManager(Collection collection, boolean reportsPendingDownloads, CollectionScrollPositionManager scrollPositionManager, SignalFactory signalFactory)
    {
        super(signalFactory);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collection = collection;
        _reportsPendingDownloads = reportsPendingDownloads;
        _scrollPositionManager = scrollPositionManager;
    }

    /**
     * Returns the download for the element, creating and queuing it unless one is already waiting
     * or running. After purgeAndDestroy the download comes back already cancelled. A background
     * request (a pin's) first updates the article and gets its entitlement as opening it does; the
     * article view has done that before it asks.
     */
    public Operation requestArticleDownload(Collection collection, CollectionElement element, Article article, int viewableIndex, boolean isBackground)
    {
        Operation operation;
        boolean isNew = false;
        synchronized (this)
        {
            DownloadRequest request = _requests.get(element);
            // A done operation is never handed back; a fresh one is created and replaces the map
            // entry.
            if (request != null && !request.operation.isDone())
            {
                request.viewableIndex = viewableIndex;
                operation = request.operation;
            }
            else
            {
                // Background requests get an update-then-download operation list; all others get
                // the download-and-parse bucket.
                operation = isBackground ? _operationFactory.createDynamicContentUpdateAndDownloadOperationList(collection, element, article, false)
                        : _operationFactory.createDynamicContentDownloadAndParseOperationBucket(article, element, false);
                // Once destroyed, the new operation is cancelled but not recorded, and isNew stays
                // false, so no handler is added and nothing is started.
                if (_isDestroyed)
                {
                    operation.cancel();
                }
                else
                {
                    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Queuing download of article %s in collection %s", article.getId(), collection.getId());
                    request = new DownloadRequest(element, operation, viewableIndex, isBackground);
                    _requests.put(element, request);
                    _queuedRequests.add(request);
                    updatePendingDownloads();
                    isNew = true;
                }
            }
        }
        // The handler is attached and the queue pumped outside the lock, as with every other
        // operation call here.
        if (isNew)
        {
            operation.getRemovedSignal().add(_removedHandler);
            startQueuedDownloads();
        }
        return operation;
    }

    /**
     * Drops the element's download, cancelling it whether it is queued or running.
     */
    public void cancelDownloadRequest(CollectionElement element)
    {
        DownloadRequest request;
        synchronized (this)
        {
            // Removing the request before cancelling means its removed-signal handler later finds
            // no match. startQueuedDownloads runs even when nothing was removed.
            request = _requests.get(element);
            if (request != null)
            {
                removeRequest(request);
            }
        }
        if (request != null)
        {
            request.operation.cancel();
        }
        startQueuedDownloads();
    }

    /**
     * Cancels every download and refuses new ones from now on.
     */
    public void purgeAndDestroy()
    {
        List<DownloadRequest> requests;
        synchronized (this)
        {
            // Setting the flag under the same lock as the clearing means any later request sees it
            // and is cancelled rather than queued.
            _isDestroyed = true;
            // A snapshot lets the cancels run outside the lock after the maps are emptied.
            requests = new ArrayList<DownloadRequest>(_requests.values());
            _requests.clear();
            _queuedRequests.clear();
            _activeRequests.clear();
            updatePendingDownloads();
        }
        for (DownloadRequest request : requests)
        {
            request.operation.cancel();
        }
    }

    @Override
    public void addDownloadBlocker(Object blocker, boolean pause)
    {
        List<Operation> toPause = new ArrayList<Operation>();
        synchronized (this)
        {
            _blockers.add(blocker);
            // Only the first pausing blocker pauses the running downloads. A non-pausing blocker
            // short-circuits before touching _pausingBlockers, and adding the same pausing blocker
            // twice returns false, so nothing is paused twice. Example: pausing blockers A then B,
            // where only A triggers the pause.
            if (pause && _pausingBlockers.add(blocker) && _pausingBlockers.size() == 1)
            {
                for (DownloadRequest request : _activeRequests)
                {
                    toPause.add(request.operation);
                }
            }
        }
        for (Operation operation : toPause)
        {
            operation.pause();
        }
    }

    @Override
    public void removeDownloadBlocker(Object blocker)
    {
        List<Operation> toResume = new ArrayList<Operation>();
        synchronized (this)
        {
            _blockers.remove(blocker);
            // Running downloads resume only when the last pausing blocker leaves. The call to
            // startQueuedDownloads below still returns early while any non-pausing blocker
            // remains.
            if (_pausingBlockers.remove(blocker) && _pausingBlockers.isEmpty())
            {
                for (DownloadRequest request : _activeRequests)
                {
                    toResume.add(request.operation);
                }
            }
        }
        for (Operation operation : toResume)
        {
            operation.resume();
        }
        startQueuedDownloads();
    }

    @Override
    Entity getEntity()
    {
        return _collection;
    }

    /**
     * Starts queued downloads, nearest to the focus first, while there is room and nothing blocks.
     */
    private void startQueuedDownloads()
    {
        List<Operation> toStart = new ArrayList<Operation>();
        synchronized (this)
        {
            // Any blocker, pausing or not, stops queued downloads from starting, but running ones
            // continue unless paused.
            if (!_blockers.isEmpty())
            {
                return;
            }
            final int focusIndex = getFocusIndex();
            // Each pass scans the whole queue for the best request, so picking k of n queued
            // requests takes k linear scans.
            while (_activeRequests.size() < MAX_ACTIVE_DOWNLOADS && !_queuedRequests.isEmpty())
            {
                DownloadRequest next = null;
                for (DownloadRequest request : _queuedRequests)
                {
                    // isBefore is strict, so ties keep the earlier-queued request. Example: with
                    // focus 5 and queued indices 3 then 7, both are 2 away, and the one at 3 is
                    // picked.
                    if (next == null || isBefore(request, next, focusIndex))
                    {
                        next = request;
                    }
                }
                // Moving the request to the active set under the lock keeps a concurrent caller
                // from picking and starting it a second time.
                _queuedRequests.remove(next);
                _activeRequests.add(next);
                toStart.add(next.operation);
            }
        }
        for (Operation operation : toStart)
        {
            try
            {
                // A DoubleStartException is only logged; the request stays in the active set.
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, "Could not start article download");
            }
        }
    }

    /**
     * Foreground requests always come before background ones, whatever their distance. Example:
     * focus 10, background at 10 and foreground at 40, where the foreground one starts first.
     * Within a group, the smaller absolute distance from the focus wins.
     */
    private static boolean isBefore(DownloadRequest request, DownloadRequest other, int focusIndex)
    {
        if (request.isBackground != other.isBackground)
        {
            return !request.isBackground;
        }
        return Math.abs(request.viewableIndex - focusIndex) < Math.abs(other.viewableIndex - focusIndex);
    }

    private int getFocusIndex()
    {
        // With no scroll manager or no position the focus is 0, so the lowest indices start first.
        CollectionScrollPosition position = _scrollPositionManager == null ? null : _scrollPositionManager.getScrollPosition();
        return position == null ? 0 : position.getFocusIndex();
    }

    /**
     * Callers must hold the manager's monitor. This method does not cancel the operation; callers
     * that need that do it themselves.
     */
    private void removeRequest(DownloadRequest request)
    {
        _requests.remove(request.element);
        _queuedRequests.remove(request);
        _activeRequests.remove(request);
        updatePendingDownloads();
    }

    private void updatePendingDownloads()
    {
        if (_reportsPendingDownloads)
        {
            // The signal is true while any request is recorded, whether queued or running.
            setHasPendingDownloads(!_requests.isEmpty());
        }
    }
}
