package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * Abstract class that acts as the base for download managers that can be managed by {@link ApplicationDownloadManager}
 */
public abstract class AbstractEntityDownloadManager
{
    /**
     * The flag starts false, so the first dispatch happens only when downloads become pending.
     */
    private boolean _hasPendingDownloads = false;
    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;

    protected AbstractEntityDownloadManager(SignalFactory signalFactory)
    {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    public Signal<Boolean> getHasDownloadsSignal()
    {
        return _hasDownloadsSignal;
    }

    /**
     * The signal is dispatched only on a change, and only while this object's lock is held.
     * Repeating the same value dispatches nothing.
     */
    protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads)
    {
        if (_hasPendingDownloads != hasPendingDownloads)
        {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }

    /**
     * ApplicationDownloadManager reads this to sync its handler when a manager becomes the top of
     * the stack.
     */
    synchronized boolean hasPendingDownloads()
    {
        return _hasPendingDownloads;
    }

    /**
     * Adds a blocker that can stop operations from progressing using the download manager
     * @param blocker the object to use to block operations
     * @param pause whether it is necessary to pause the download manager
     */
    abstract void addDownloadBlocker(Object blocker, boolean pause);

    /**
     * Notifies of the entity this download manager will download content for
     * @return the entity that content is being downloaded for
     */
    abstract Entity getEntity();

    /**
     * Removes a blocker that can stop operations from progressing using the download manager
     * @param blocker the blocker to remove
     */
    abstract void removeDownloadBlocker(Object blocker);
}
