package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * All methods and properties included that are necessary for the loading and unloading of the Article view.
 */
public abstract class AbstractArticleContentViewController {
    /**
     * Shared context for the collection this controller's content lives in; set once in the
     * constructor and never replaced.
     */
    protected final CollectionContext _collectionContext;
    /**
     * Mirrors the handlers registered on the signal so that a handler added twice is registered
     * once, and removing an unknown handler never touches the signal.
     */
    private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<Signal.Handler<Boolean>>();
    /**
     * Atomic so the compare-and-set in setReadyToDisplay lets only one caller win a given
     * transition and dispatch it.
     */
    private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);
    /**
     * -1 means no index has been assigned yet through setMaxDimensions.
     */
    private int _viewableElementIndex = -1;
    protected boolean _visibleToUser = false;
    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    protected boolean _isFragmentAdded = true;

    public AbstractArticleContentViewController(CollectionContext collectionContext,
                                                SignalFactory signalFactory) {
        _collectionContext = collectionContext;
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    /**
     * Stores the index of this element among the viewable elements. The max dimensions are not used here.
     */
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        _viewableElementIndex = viewableElementIndex;
    }

    /**
     * This value is used internally to check the view controller is still
     * hooked up after pause / stop.
     */
    public void setFragmentAdded(boolean isFragmentAdded) {
        _isFragmentAdded = isFragmentAdded;
    }

    abstract View getView();

    /**
     * Sets the view to have visibility.
     */
    abstract void setImmediateVisibility(boolean visibleToUser);

    /**
     * When unloading a view, deletes the reference that the controller has on the content.
     */
    abstract void unloadController();

    abstract void setContentLifecycle(WindowLocation thisWindowLocation, IContentLifecycle.LifecycleState state);

    /**
     * Adds the memory estimate for the given window location.
     */
    abstract boolean addMemoryEstimate(WindowLocation windowLocation);

    abstract void onLifecycleUpdateStarting();

    abstract void setDistanceFromFocusArticle(int distanceFromCurrentEntity, boolean visibleToUser);

    /**
     * Sets the scale of the content to the default.
     */
    public abstract void setContentScaleToDefault();

    /**
     * Saves the instance state. Returns nothing by default.
     */
    public Bundle onSaveInstanceState() {
        return null;
    }

    /**
     * Restores the instance state. Does nothing by default.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    abstract void updateWindowSize(WindowSize maxSize);

    /**
     * Adding the same handler again is a no-op; the set's add result decides whether the signal
     * sees it.
     */
    public void addReadyToDisplayHandler(Signal.Handler<Boolean> readyToDisplayHandler) {
        if (_readyToDisplayHandlers.add(readyToDisplayHandler)) {
            _readyToDisplaySignal.add(readyToDisplayHandler);
        }
    }

    /**
     * Only handlers previously added here are removed from the signal.
     */
    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    public boolean isReadyToDisplay() {
        return _isReadyToDisplay.get();
    }

    /**
     * Dispatches only on an actual change: setting true twice fires once. The compare expects the
     * opposite of the new value, so the first set to false from the initial false state fires
     * nothing.
     */
    protected void setReadyToDisplay(boolean readyToDisplay) {
        if (_isReadyToDisplay.compareAndSet(! readyToDisplay, readyToDisplay)) {
            _readyToDisplaySignal.dispatch(readyToDisplay);
        }
    }
}
