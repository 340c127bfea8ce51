package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.CalledFromWrongThreadException;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Maintains a stack of fragment level download managers. Only the top one is active; the others are blocked.
 * While the active fragment level download manager has pending downloads, low priority operations are blocked
 * and pin downloads are paused.
 */
@Singleton
public class ApplicationDownloadManager
{
    /**
     * Only the top manager is listened to and unblocked. This stack is touched only on the main
     * thread, which the add and remove methods enforce.
     */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<AbstractEntityDownloadManager>();
    /**
     * This holds the last value applied by the handler, so repeated values do not register or
     * unregister twice.
     */
    private boolean _cachingWindowHasPendingDownloads = false;
    /**
     * The set is guarded by its own monitor. While it is non-empty, low-priority operations stay
     * blocked under this manager as the key.
     */
    private final Set<View> _pendingGlideViews = new HashSet<View>();

    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final OperationManager _operationManager;

    @Inject
    public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager,
                                      OperationManager operationManager)
    {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _operationManager = operationManager;
    }

    /**
     * Registers a fragment download manager so their download settings can be taken account of
     *
     * @param fragmentDownloadManager the download manager for a specific fragment
     */
    public void addFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager)
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }
        if (!_fragmentDownloadManagers.empty())
        {
            // Block the previous fragment download manager
            AbstractEntityDownloadManager topFragmentDM = _fragmentDownloadManagers.peek();
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", topFragmentDM.getEntity().getId());
            // The blocker key is this manager, and the same key is used by removeDownloadBlocker
            // when this manager returns to the top.
            topFragmentDM.addDownloadBlocker(this, true);
            // Remove download handler for the previous fragment download manager
            topFragmentDM.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }
        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());
        _fragmentDownloadManagers.push(fragmentDownloadManager);
        // Listen for pending downloads of the new download manager
        fragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        // Ensure that the handler is invoked for the current state of the download manager
        _cachingWindowHasDownloadsHandler.onDispatch(fragmentDownloadManager.hasPendingDownloads());
    }

    /**
     * Unregisters a fragment download manager and resumes the next one on the stack, if any
     *
     * @param fragmentDownloadManager the download manager to remove
     */
    public void removeFragmentDownloadManager(AbstractEntityDownloadManager fragmentDownloadManager)
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }
        // Removing from an empty stack only logs an error; it never throws.
        if (_fragmentDownloadManagers.empty())
        {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
        }
        else if (_fragmentDownloadManagers.peek() == fragmentDownloadManager)
        {
            // The handler is detached from the popped manager before it is attached to the next
            // one, so only the top manager ever drives the blocking state.
            _fragmentDownloadManagers.pop();
            fragmentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);

            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", fragmentDownloadManager.getEntity().getId());
            if (!_fragmentDownloadManagers.empty())
            {
                // Register a listener with the next download manager
                AbstractEntityDownloadManager nextFragmentDownloadManager = _fragmentDownloadManagers.peek();
                nextFragmentDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                // The next manager's current state is applied right away, because it may have
                // changed while that manager was not being listened to.
                _cachingWindowHasDownloadsHandler.onDispatch(nextFragmentDownloadManager.hasPendingDownloads());
                // Disable the download manager's blocker
                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", nextFragmentDownloadManager.getEntity().getId());
                nextFragmentDownloadManager.removeDownloadBlocker(this);
            }
            else
            {
                // No manager is left, so release the caching window blocking state
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        }
        else
        {
            // A manager below the top has no handler attached, so only its stack entry is dropped.
            // Its blocker is not removed here.
            if (_fragmentDownloadManagers.remove(fragmentDownloadManager))
            {
                DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
            }
            else
            {
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
            }
        }
    }

    public void registerPendingGlideView(View view)
    {
        synchronized (_pendingGlideViews)
        {
            // The blocker is registered only when the first view is added. A view already in the
            // set changes nothing.
            if(_pendingGlideViews.add(view) && _pendingGlideViews.size() == 1)
            {
                // This manager and the handler use different blocker keys, so Glide views and the
                // caching window block low-priority operations independently.
                _operationManager.registerBlockerOnLowPriorityOperations(this);
            }
        }
    }

    public void unregisterPendingGlideView(View view)
    {
        synchronized (_pendingGlideViews)
        {
            // The blocker is unregistered only when the last view leaves. Removing an unknown view
            // does nothing.
            if (_pendingGlideViews.remove(view) && _pendingGlideViews.isEmpty())
            {
                _operationManager.unregisterBlockerOnLowPriorityOperations(this);
            }
        }
    }

    // Listens to whether the caching window has items with pending downloads
    // If this is the case, low priority operations are blocked and pin downloads are paused
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>()
    {
        @Override
        public void onDispatch(Boolean hasPendingDownloads)
        {
            // This locks the handler object, not the enclosing manager.
            synchronized (this)
            {
                if (_cachingWindowHasPendingDownloads != hasPendingDownloads)
                {
                    _cachingWindowHasPendingDownloads = hasPendingDownloads;
                    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);
                    if (_cachingWindowHasPendingDownloads)
                    {
                        // The handler itself is the blocker key, so unregistering with the same
                        // object releases exactly this block.
                        _operationManager.registerBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.pauseDownloads();
                    }
                    else
                    {
                        _operationManager.unregisterBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };
}
